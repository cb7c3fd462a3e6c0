/*
 * Keeps MainActivity's vpnService and serviceBound fields in step with the binding to the VPN
 * service. On connect it stores the service taken from the VpnBinder and sets the flag, and on
 * disconnect it clears both.
 */
package app.vpn2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.dravevik.dravevik_flutter.MainActivity;

/**
 * VpnServiceConnection
 *
 * ServiceConnection implementation for binding to WireGuardVpnService.
 */
public final class VpnServiceConnection implements ServiceConnection {
    public final MainActivity activity;

    public VpnServiceConnection(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        android.os.IBinder binder = service;
        // The cast requires the bound service to hand back a VpnBinder; any other binder throws
        // ClassCastException here.
        VpnBinder vpnBinder = (VpnBinder) binder;
        activity.vpnService = vpnBinder.service;
        activity.serviceBound = true;
        Log.d(activity.logTag, "VPN service bound");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.serviceBound = false;
        activity.vpnService = null;
        Log.d(activity.logTag, "VPN service disconnected");
    }
}
