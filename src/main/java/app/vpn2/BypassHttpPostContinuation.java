/*
 * Performs an HTTP POST with a string body through MainActivity.httpPost inside a coroutine and
 * reports the outcome to Flutter. Construction holds the request, and create makes the runnable
 * copy and stores the scope it was started in. invokeSuspend sends the request synchronously and
 * launches a reply coroutine in that stored scope. That reply is SendMapResultContinuation with
 * the response map on success, or SendHttpErrorContinuation with the caught Exception, both in
 * mode 0.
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
 * Runs the bypass POST request and posts the result or the error back to the caller.
 */
public final class BypassHttpPostContinuation extends SuspendLambda implements Function2<CoroutineScope, Continuation<Unit>, Object> {
    public final MainActivity activity;
    public final String url;
    /**
     * May be null when Flutter sent no body entry; it is passed to httpPost unchanged.
     */
    public final String body;
    /**
     * Declared Object though it always receives the Map<String, String> constructor argument; it
     * is cast back before use.
     */
    public final Object headers;
    /**
     * Written only in create and read in invokeSuspend to launch the reply, so running the body on
     * a directly constructed instance would launch into a null scope.
     */
    public Object scope;
    public final MethodChannel.Result callback;

    public BypassHttpPostContinuation(MainActivity activity, String url, String body, Map<String, String> headers, MethodChannel.Result callback, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        this.url = url;
        this.body = body;
        this.headers = headers;
        this.callback = callback;
    }

    @Override
    public Object invoke(CoroutineScope p1, Continuation<Unit> continuation) {
        return ((BypassHttpPostContinuation) create(p1, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public Continuation create(Object scope, Continuation<?> continuation) {
        Map headers = (Map) this.headers;
        BypassHttpPostContinuation continuation2 = new BypassHttpPostContinuation(activity, url, body, headers, callback, continuation);
        continuation2.scope = scope;
        return continuation2;
    }

    @Override
    public Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        CoroutineScope scope = (CoroutineScope) this.scope;

        try {
            // Blocks until the request finishes; the IO dispatcher chosen by VpnMethodCallHandler
            // keeps this off the main thread.
            Map httpResult = MainActivity.httpPost(activity, url, body, (Map<String, String>) headers);
            Map resultMap = httpResult;
            CoroutineScope scopeCopy = scope;
            // The reply is sent from a separate launch in the same scope instead of from this
            // body.
            SendMapResultContinuation resultContinuation = new SendMapResultContinuation(callback, resultMap, null, 0);
            BuildersKt.launch(scopeCopy, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (Function2) resultContinuation);
        } catch (Exception e) {
            // Only the message is logged, so an exception without text logs "bypassHttpPost error:
            // null".
            Log.e(activity.logTag, "bypassHttpPost error: " + e.getMessage());
            Exception errEx = e;
            CoroutineScope scopeCopy2 = scope;
            SendHttpErrorContinuation errContinuation = new SendHttpErrorContinuation(callback, errEx, null, 0);
            BuildersKt.launch(scopeCopy2, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (Function2) errContinuation);
        }
        return Unit.INSTANCE;
    }
}
