package app.rentator;

import android.os.Binder;

import com.dravevik.dravevik_flutter.WireGuardVpnService;

/**
 * Binder that holds a reference to the service.
 */
public final class LocalBinder extends Binder {

    /**
     * Lets a client bound in the same process reach the service instance directly.
     */
    public final WireGuardVpnService service;

    public LocalBinder(WireGuardVpnService service) {
        super();
        this.service = service;
    }
}
