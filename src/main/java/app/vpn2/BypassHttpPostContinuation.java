package app.vpn2;

import android.util.Log;

import com.dravevik.dravevik_flutter.MainActivity;

import functions.Function2;

import java.util.Map;

import coroutines.CoroutineScope;
import coroutines.Coroutines;

import continuations.Continuation;

import lambdas.SuspendLambda;

import outcomes.ResultKt;

import results.MethodResult;

import segments.CoroutineContexts;

import basics.Unit;

/**
 * Runs the bypass POST request and posts the result or the error back to the caller.
 */
public final class BypassHttpPostContinuation extends SuspendLambda implements Function2<CoroutineScope, Continuation<Unit>, Object> {
    public final MainActivity activity;
    public final String url;
    public final String body;
    public final Object headers;
    /**
     * Set only by create. invokeSuspend launches the reply into this scope, so it must be set
     * first.
     */
    public Object scope;
    public final MethodResult callback;

    public BypassHttpPostContinuation(MainActivity activity, String url, String body, Map<String, String> headers, MethodResult callback, Continuation<?> continuation) {
        super(2, continuation);
        this.activity = activity;
        this.url = url;
        this.body = body;
        this.headers = headers;
        this.callback = callback;
    }

    @Override
    public Object invoke(CoroutineScope p1, Continuation<Unit> continuation) {
        return ((BypassHttpPostContinuation) create(continuation, p1)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public Continuation<Unit> create(Continuation<?> continuation, Object scope) {
        Map headers = (Map) this.headers;
        BypassHttpPostContinuation continuation2 = new BypassHttpPostContinuation(activity, url, body, headers, callback, continuation);
        continuation2.scope = scope;
        return (Continuation<Unit>) continuation2;
    }

    @Override
    public Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        CoroutineScope scope = (CoroutineScope) this.scope;

        try {
            // The request runs to completion on the current thread, here an IO dispatcher thread.
            // Exactly one reply follows, either the result map or HTTP_ERROR.
            Map httpResult = MainActivity.httpPost(activity, url, body, (Map<String, String>) headers);
            Map resultMap = httpResult;
            CoroutineScope scopeCopy = scope;
            SendMapResultContinuation resultContinuation = new SendMapResultContinuation(callback, resultMap, null, 0);
            // The reply runs as its own coroutine in the same scope with an empty context, so it
            // keeps that scope's dispatcher.
            Coroutines.launch(scopeCopy, CoroutineContexts.EMPTY, resultContinuation, 2);
        } catch (Exception e) {
            // Only the message is logged. The exception itself goes to the error reply.
            Log.e(activity.logTag, "bypassHttpPost error: " + e.getMessage());
            Exception errEx = e;
            CoroutineScope scopeCopy2 = scope;
            SendHttpErrorContinuation errContinuation = new SendHttpErrorContinuation(callback, errEx, null, 0);
            Coroutines.launch(scopeCopy2, CoroutineContexts.EMPTY, errContinuation, 2);
        }
        return Unit.INSTANCE;
    }
}
