package app.vpn2;

import functions.Function2;

import coroutines.CoroutineScope;

import continuations.Continuation;

import lambdas.SuspendLambda;

import outcomes.ResultKt;

import results.MethodResult;

import basics.Unit;

/**
 * Replies to a method call with a fixed boolean.
 */
public final class ResultCallbackContinuation extends SuspendLambda implements Function2<CoroutineScope, Continuation<Unit>, Object> {
    /**
     * Replies success(flag) once it runs.
     */
    public final MethodResult callback;
    public final boolean flag;

    public ResultCallbackContinuation(MethodResult callback, boolean flag, Continuation<?> continuation) {
        super(2, continuation);
        this.callback = callback;
        this.flag = flag;
    }

    @Override
    public Object invoke(CoroutineScope p1, Continuation<Unit> continuation) {
        // Each invocation builds a fresh instance through create, carrying over callback and flag.
        return ((ResultCallbackContinuation) create(continuation, p1)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public Continuation<Unit> create(Continuation<?> continuation, Object obj) {
        return new ResultCallbackContinuation(callback, flag, continuation);
    }

    @Override
    public Object invokeSuspend(Object result) {
        // A failed result is rethrown here, so the reply is never sent for it.
        ResultKt.throwOnFailure(result);
        callback.success(flag);
        return Unit.INSTANCE;
    }
}
