/*
 * Coroutine body that nudges Android's connectivity checks and then reports back on the main
 * dispatcher. invoke builds a fresh task through create, which stores the coroutine scope in
 * scope, and then runs invokeSuspend on that copy. invokeSuspend reports the default network as
 * failing and the active network as working, then waits half a second. Both the success path and
 * the exception path end by launching a BooleanResultContinuation that carries result.
 */
package app.rentator;

import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

import com.dravevik.dravevik_flutter.MainActivity;

import app.vpn2.BooleanResultContinuation;

import io.flutter.plugin.common.MethodChannel;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Kind 1 nudges the connectivity checks and reports the outcome through result.
 */
public final class NetworkMaintenanceTask extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Set only by create. invokeSuspend casts it to the CoroutineScope used for the final launch,
     * so a task run without going through create has a null scope.
     */
    public Object scope;
    public final int kind;
    public final MainActivity activity;
    public final MethodChannel.Result result;

    public NetworkMaintenanceTask(int i, MethodChannel.Result methodChannelResult, MainActivity mainActivity, Continuation continuation) {
        super(2, continuation);
        this.kind = i;
        this.activity = mainActivity;
        this.result = methodChannelResult;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i = this.kind;
        CoroutineScope scope = (CoroutineScope) obj;
        Continuation continuation = (Continuation) obj2;
        switch (i) {
            default:
                // Every kind goes through create first, so the scope is stored on the copy that
                // actually runs.
                return ((NetworkMaintenanceTask) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
        }
    }

    /**
     * A fresh task keeps the same kind, result and activity, and stores the scope for invokeSuspend.
     */
    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        switch (this.kind) {
            default:
                // The copy is always built with kind 1, whatever this task's kind is, so a task
                // made with kind 0 runs exactly the same steps.
                NetworkMaintenanceTask repairTask = new NetworkMaintenanceTask(1, this.result, this.activity, continuation);
                repairTask.scope = obj;
                return repairTask;
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        int i = this.kind;
        MainActivity mainActivity = this.activity;
        MethodChannel.Result methodChannelResult = this.result;
        switch (i) {
            default:
                CoroutineScope repairScope = (CoroutineScope) this.scope;
                IntrinsicsKt.getCOROUTINE_SUSPENDED();
                kotlin.ResultKt.throwOnFailure(obj);
                try {
                    Object systemService = mainActivity.getSystemService("connectivity");
                    ConnectivityManager connectivityManager = (ConnectivityManager) systemService;
                    try {
                        // A null network with false reports the default network as lacking
                        // connectivity. The inner try lets the next step run even when this report
                        // throws.
                        connectivityManager.reportNetworkConnectivity(null, false);
                    } catch (Exception unused2) {
                    }
                    try {
                        // Only a non-null active network is reported as working.
                        Network activeNetwork = connectivityManager.getActiveNetwork();
                        if (activeNetwork != null) {
                            connectivityManager.reportNetworkConnectivity(activeNetwork, true);
                        }
                    } catch (Exception unused3) {
                    }
                    // Sleep blocks the thread of whichever dispatcher runs this task for 500 ms
                    // before the answer is launched.
                    Thread.sleep(500L);
                    // BooleanResultContinuation mode 0 on success, and mode 1 when the service lookup, cast
                    // or sleep throws.
                    BuildersKt.launch(repairScope, Dispatchers.getMain(), CoroutineStart.DEFAULT, (Function2) new BooleanResultContinuation(methodChannelResult, null, 0));
                } catch (Exception e) {
                    // getMessage may return null, which is logged as the text null.
                    Log.w(mainActivity.logTag, "repairNetwork error: " + e.getMessage());
                    BuildersKt.launch(repairScope, Dispatchers.getMain(), CoroutineStart.DEFAULT, (Function2) new BooleanResultContinuation(methodChannelResult, null, 1));
                }
                return Unit.INSTANCE;
        }
    }
}
