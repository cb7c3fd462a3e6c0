package app.rentator;

import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

import com.dravevik.dravevik_flutter.MainActivity;

import billing.y0_2;

import h5.a0_2;
import h5.u_2;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import app.vpn.tunnel.VpnControlCoroutine;

/**
 * Kind 0 counts leftover tun0 rules and hands the count to a follow-up coroutine. Any other kind
 * nudges the connectivity checks and reports the outcome. Both answer through $result.
 */
public final class NetworkMaintenanceTask extends r4.h_2 implements y4.p_2 {
    public Object L$0;
    public final int kind;
    public final MainActivity $activity;
    public final a4.n_2 $result;

    public NetworkMaintenanceTask(int i, a4.n_2 methodChannelResult, MainActivity mainActivity, Continuation continuation) {
        this.kind = i;
        this.$activity = mainActivity;
        this.$result = methodChannelResult;
        super(2, continuation);
    }

    @Override
    public final Object e(Object obj, Object obj2) {
        int i = this.kind;
        h5.r scope = (h5.r) obj;
        Continuation continuation = (Continuation) obj2;
        switch (i) {
            case 0:
                return ((NetworkMaintenanceTask) i(scope, continuation)).n(Unit.INSTANCE);
            default:
                return ((NetworkMaintenanceTask) i(scope, continuation)).n(Unit.INSTANCE);
        }
    }

    /**
     * A fresh task keeps the same kind, result and activity, and stores the scope in L$0 for n.
     */
    @Override
    public final Continuation i(Object obj, Continuation continuation) {
        switch (this.kind) {
            case 0:
                NetworkMaintenanceTask task = new NetworkMaintenanceTask(0, this.$result, this.$activity, continuation);
                task.L$0 = obj;
                return task;
            default:
                NetworkMaintenanceTask repairTask = new NetworkMaintenanceTask(1, this.$result, this.$activity, continuation);
                repairTask.L$0 = obj;
                return repairTask;
        }
    }

    @Override
    public final Object n(Object obj) {
        int i = this.kind;
        MainActivity mainActivity = this.$activity;
        a4.n_2 methodChannelResult = this.$result;
        switch (i) {
            case 0:
                h5.r scope = (h5.r) this.L$0;
                q4.h_2.getCOROUTINE_SUSPENDED();
                kotlin.ResultKt.throwOnFailure(obj);
                z4.n_2 ruleCountRef = new z4.n_2();
                try {
                    // The shell count runs only when no service is bound; otherwise the count
                    // stays 0.
                    if (mainActivity.service == null) {
                        // Counts leftover routing rules that still point at tun0
                        Process process = Runtime.getRuntime().exec(new String[]{"/system/bin/sh", "-c", "ip rule show 2>/dev/null | grep -c tun0"});
                        InputStream inputStream = process.getInputStream();
                        Charset charset = g5.a_2.a;
                        InputStreamReader reader = new InputStreamReader(inputStream, charset);
                        // A null parse result counts as 0.
                        Integer ruleCount = g5.n_2.C(g5.g_2.h0(y0_2.Q(new BufferedReader(reader, 8192))).toString());
                        ruleCountRef.e = ruleCount != null ? ruleCount.intValue() : 0;
                        process.waitFor();
                    }
                } catch (Exception unused) {
                }
                // Reached even when the shell step threw, in which case the count is 0.
                Log.d(mainActivity.tag, "🧹 bootstrap cleanup: stale tun0 rules=" + ruleCountRef.e);
                o5.e cleanupDispatcher = a0_2.a;
                // ruleCountRef is handed on as is to the follow-up coroutine.
                u_2.g(scope, m5.n_2.a, new VpnControlCoroutine(methodChannelResult, ruleCountRef, null, 4), 2);
                return Unit.INSTANCE;
            default:
                h5.r repairScope = (h5.r) this.L$0;
                q4.h_2.getCOROUTINE_SUSPENDED();
                kotlin.ResultKt.throwOnFailure(obj);
                try {
                    Object systemService = mainActivity.getSystemService("connectivity");
                    ConnectivityManager connectivityManager = (ConnectivityManager) systemService;
                    try {
                        // Each report is wrapped on its own, so a failure in the first does not
                        // skip the second.
                        connectivityManager.reportNetworkConnectivity(null, false);
                    } catch (Exception unused2) {
                    }
                    try {
                        Network activeNetwork = connectivityManager.getActiveNetwork();
                        if (activeNetwork != null) {
                            connectivityManager.reportNetworkConnectivity(activeNetwork, true);
                        }
                    } catch (Exception unused3) {
                    }
                    // A half-second pause before answering; it blocks the thread this coroutine
                    // runs on.
                    Thread.sleep(500L);
                    o5.e dispatcher = a0_2.a;
                    // RepairResultTask kind 0 on success, and kind 1 when the service lookup, cast
                    // or sleep throws.
                    u_2.g(repairScope, m5.n_2.a, new RepairResultTask(methodChannelResult, null, 0), 2);
                } catch (Exception e) {
                    Log.w(mainActivity.tag, "repairNetwork error: " + e.getMessage());
                    o5.e dispatcher = a0_2.a;
                    u_2.g(repairScope, m5.n_2.a, new RepairResultTask(methodChannelResult, null, 1), 2);
                }
                return Unit.INSTANCE;
        }
    }
}
