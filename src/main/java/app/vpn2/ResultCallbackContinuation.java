/*
 * A coroutine body that replies to a Flutter method call with the boolean fixed at construction.
 * invoke passes through create, which binds a copy to the given continuation, and runs that copy's
 * body straight away. The reply is sent on whichever dispatcher the launching scope uses.
 */
package app.vpn2;

import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.ResultKt;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;

/**
 * Replies to a method call with a fixed boolean.
 */
public final class ResultCallbackContinuation extends SuspendLambda implements Function2<CoroutineScope, Continuation<Unit>, Object> {
    public final MethodChannel.Result callback;
    public final boolean flag;

    public ResultCallbackContinuation(MethodChannel.Result callback, boolean flag, Continuation continuation) {
        super(2, continuation);
        this.callback = callback;
        this.flag = flag;
    }

    @Override
    public Object invoke(CoroutineScope p1, Continuation<Unit> continuation) {
        return ((ResultCallbackContinuation) create(p1, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public Continuation create(Object obj, Continuation<?> continuation) {
        return new ResultCallbackContinuation(callback, flag, continuation);
    }

    @Override
    public Object invokeSuspend(Object result) {
        // A failed resume value is rethrown here, so callback.success is skipped and this body
        // sends no reply.
        ResultKt.throwOnFailure(result);
        callback.success(flag);
        return Unit.INSTANCE;
    }
}
