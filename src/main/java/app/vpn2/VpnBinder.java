/*
 * Binder that holds the VPN service object, so a client that binds can reach it directly.
 */
package app.vpn2;

import android.os.Binder;

import com.dravevik.dravevik_flutter.WireGuardVpnService;

public final class VpnBinder extends Binder {
    public final WireGuardVpnService service;

    public VpnBinder(WireGuardVpnService wireGuardVpnService) {
        this.service = wireGuardVpnService;
    }
}
