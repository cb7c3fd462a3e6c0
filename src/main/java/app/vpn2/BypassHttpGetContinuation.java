/*
 * Runs a blocking HTTP GET through MainActivity.httpGet inside a coroutine and hands the outcome
 * back to Flutter. create copies the request fields into a new instance and records the scope it
 * is started in. invokeSuspend then does the request on whatever thread runs it. On success it
 * launches a SendMapResultContinuation in that same scope, and on an Exception it launches a
 * SendHttpErrorContinuation, so the reply comes from a second coroutine.
 */
package app.vpn2;

import android.util.Log;

import com.dravevik.dravevik_flutter.MainActivity;

import kotlin.jvm.functions.Function2;

import java.util.Map;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.ResultKt;

import io.flutter.plugin.common.MethodChannel;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlin.Unit;

/**
 * Runs the bypass GET request and posts the result or the error back to the caller.
 */
public final class BypassHttpGetContinuation extends SuspendLambda implements Function2<CoroutineScope, Continuation<Unit>, Object> {
    public final MainActivity activity;
    public final String url;
    /**
     * Typed Object but filled from the Map<String, String> constructor argument; create and
     * invokeSuspend cast it back to Map.
     */
    public final Object headers;
    /**
     * Set only by create, and invokeSuspend launches the reply in it, so the body must run on an
     * instance made by create rather than by the constructor.
     */
    public Object scope;
    public final MethodChannel.Result callback;

    public BypassHttpGetContinuation(MainActivity activity, String url, Map<String, String> headers, MethodChannel.Result callback, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        this.url = url;
        this.headers = headers;
        this.callback = callback;
    }

    @Override
    public Object invoke(CoroutineScope p1, Continuation<Unit> continuation) {
        return ((BypassHttpGetContinuation) create(p1, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public Continuation create(Object scope, Continuation<?> continuation) {
        Map headers = (Map) this.headers;
        BypassHttpGetContinuation continuation2 = new BypassHttpGetContinuation(activity, url, headers, callback, continuation);
        continuation2.scope = scope;
        return continuation2;
    }

    @Override
    public Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        CoroutineScope scope = (CoroutineScope) this.scope;

        try {
            // Runs synchronously; VpnMethodCallHandler launches this body in a Dispatchers.IO
            // scope, which keeps the network call off the main thread.
            Map httpResult = MainActivity.httpGet(activity, url, (Map<String, String>) headers);
            Map resultMap2 = httpResult;
            CoroutineScope scopeCopy = scope;
            // Mode 1 marks the GET path and mode 0 the POST path, but SendMapResultContinuation
            // replies the same way in both.
            SendMapResultContinuation resultContinuation = new SendMapResultContinuation(callback, resultMap2, null, 1);
            BuildersKt.launch(scopeCopy, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (Function2) resultContinuation);
        } catch (Exception e) {
            // getMessage can be null, which gives the log line "bypassHttpGet error: null".
            Log.e(activity.logTag, "bypassHttpGet error: " + e.getMessage());
            Exception errEx = e;
            CoroutineScope scopeCopy2 = scope;
            SendHttpErrorContinuation errContinuation = new SendHttpErrorContinuation(callback, errEx, null, 1);
            BuildersKt.launch(scopeCopy2, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (Function2) errContinuation);
        }
        return Unit.INSTANCE;
    }
}
