/*
 * Adapts the service's protect call to an Object-in, Object-out form. The argument is cast to
 * Socket, and the boolean result comes back boxed, which ProxySession.start unboxes. Both mode
 * branches make the same call.
 */
package app.rentator;

import com.dravevik.dravevik_flutter.WireGuardVpnService;

import java.io.File;
import java.net.Socket;


/**
 * Protects a socket from VPN routing through the service.
 */
public final class SocketProtectorAdapter {

    public final int mode;
    public final WireGuardVpnService service;

    public SocketProtectorAdapter(WireGuardVpnService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    public final Object protectSocket(Object socket) {
        WireGuardVpnService service = this.service;
        // A non-Socket argument throws ClassCastException here.
        Socket socket2 = (Socket) socket;
        switch (this.mode) {
            case 0: {
                boolean result = service.protect(socket2);
                return Boolean.valueOf(result);
            }
            default: {
                boolean result = service.protect(socket2);
                return Boolean.valueOf(result);
            }
        }
    }
}
