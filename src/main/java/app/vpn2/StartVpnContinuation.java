package app.vpn2;

import app.vpn.VpnActionCoroutine;
import app.vpn.VpnCoroutine;

import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

import com.dravevik.dravevik_flutter.MainActivity;

import j2.p_2;

import q2.c0_2;
import q2.u_2;
import q2.w_2;

import v2.o;

/**
 * Coroutine body that starts the VPN. If permission is still needed it hands off to the permission
 * flow; otherwise it launches the connection.
 */
public final class StartVpnContinuation extends e2.g_2 implements p_2 {
    public final MainActivity activity;
    public final String config;
    public final o1.l_2 errorCallback;
    public Object scope;

    public StartVpnContinuation(MainActivity mainActivity, String config, o1.l_2 result, c2.d_2 continuation) {
        super(2, continuation);
        this.activity = mainActivity;
        this.config = config;
        this.errorCallback = result;
    }

    @Override
    public final c2.d_2 i(c2.d_2 continuation, Object obj) {
        // Each launch gets a fresh instance, so the receiver stored in scope is never shared
        // between runs.
        StartVpnContinuation startVpnContinuation = new StartVpnContinuation(this.activity, this.config, this.errorCallback, continuation);
        startVpnContinuation.scope = obj;
        return startVpnContinuation;
    }

    @Override
    public final Object e(Object receiver, Object continuation) {
        StartVpnContinuation startVpnContinuation = (StartVpnContinuation) i((c2.d_2) continuation, receiver);
        y1.g_2 unit = y1.g_2.a;
        startVpnContinuation.l(unit);
        return unit;
    }

    @Override
    public final Object l(Object result) {
        y1.g_2 unit = y1.g_2.a;
        o1.l_2 errorCallback = this.errorCallback;
        MainActivity activity = this.activity;
        u_2 coroutineScope = (u_2) this.scope;
        h3.l_2.v(result);
        try {
            // A non-null intent means the user still has to grant the VPN permission.
            Intent intent = VpnService.prepare(activity);
            String config = this.config;
            if (intent != null) {
                // This branch returns without connecting, so the config and callback are left on
                // the activity for later use.
                activity.pendingConfig = config;
                activity.pendingResult = errorCallback;
                w_2.g(coroutineScope, o.a, new VpnActionCoroutine(activity, intent, null, 3), 2);
                return unit;
            }
            // Launched in a separate scope built here, not in coroutineScope.
            w_2.g(w_2.a(c0_2.b), null, new VpnCoroutine(activity, config, errorCallback, null), 3);
            return unit;
        } catch (Exception exception) {
            Log.e(activity.logTag, "VPN connection error", exception);
            errorCallback.a("VPN_ERROR", exception.getMessage(), null);
            return unit;
        }
    }
}
