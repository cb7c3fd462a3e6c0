/*
 * Holds the coroutine body that starts the VPN for a config string on behalf of a Flutter method
 * call. create copies the activity, config and result into a fresh instance and stores the
 * coroutine-scope receiver, and invoke runs that instance at once. The body asks
 * VpnService.prepare whether permission is still needed. If it is, the config and result are
 * parked on the activity and a permission coroutine is launched on the main dispatcher. Otherwise
 * VpnCoroutine is launched on the IO dispatcher, and any exception is reported back as VPN_ERROR.
 */
package app.vpn2;

import app.vpn.VpnActionCoroutine;
import app.vpn.VpnCoroutine;

import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

import com.dravevik.dravevik_flutter.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

public final class StartVpnContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;
    public final String config;
    public final MethodChannel.Result errorCallback;
    public Object scope;

    public StartVpnContinuation(MainActivity mainActivity, String config, MethodChannel.Result result, Continuation continuation) {
        super(2, continuation);
        this.activity = mainActivity;
        this.config = config;
        this.errorCallback = result;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        StartVpnContinuation startVpnContinuation = new StartVpnContinuation(this.activity, this.config, this.errorCallback, continuation);
        startVpnContinuation.scope = obj;
        return startVpnContinuation;
    }

    @Override
    public final Object invoke(Object receiver, Object continuation) {
        StartVpnContinuation startVpnContinuation = (StartVpnContinuation) create(receiver, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        startVpnContinuation.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Unit unit = Unit.INSTANCE;
        MethodChannel.Result errorCallback = this.errorCallback;
        MainActivity activity = this.activity;
        CoroutineScope coroutineScope = (CoroutineScope) this.scope;
        // Rethrows if the coroutine was resumed with a failure.
        ResultKt.throwOnFailure(result);
        try {
            // A non-null intent means the user still has to grant the VPN permission.
            Intent intent = VpnService.prepare(activity);
            String config = this.config;
            if (intent != null) {
                // The activity keeps the config and the pending result so they can be picked up
                // after the permission step.
                activity.pendingConfig = config;
                activity.pendingResult = errorCallback;
                BuildersKt.launch(coroutineScope, Dispatchers.getMain(), CoroutineStart.DEFAULT, new VpnActionCoroutine(activity, intent, null, 3));
                return unit;
            }
            // A new IO scope is used, so the VPN coroutine is not cancelled with the scope this
            // lambda received.
            BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new VpnCoroutine(activity, config, errorCallback, null));
            return unit;
        } catch (Exception exception) {
            Log.e(activity.logTag, "VPN connection error", exception);
            // The Flutter caller gets error code VPN_ERROR with the exception's message.
            errorCallback.error("VPN_ERROR", exception.getMessage(), null);
            return unit;
        }
    }
}
