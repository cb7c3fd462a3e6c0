/*
 * A coroutine body that completes a Flutter method call successfully with the map captured at
 * construction. invoke goes through create, which makes a new instance with the same callback and
 * map and mode 0 or 1. It then runs invokeSuspend, which ignores the mode entirely.
 */
package app.vpn2;

import kotlin.jvm.functions.Function2;

import java.util.Map;

import kotlinx.coroutines.CoroutineScope;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.ResultKt;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;

/**
 * Replies to a method call with a result map.
 */
public final class SendMapResultContinuation extends SuspendLambda implements Function2<CoroutineScope, Continuation<Unit>, Object> {
    /**
     * Declared Object but filled from the Map<String, ?> constructor argument; create casts it
     * back to Map.
     */
    public final Object result;
    public final MethodChannel.Result callback;
    public final int mode;

    public SendMapResultContinuation(MethodChannel.Result callback, Map<String, ?> result, Continuation continuation, int mode) {
        super(2, continuation);
        this.mode = mode;
        this.callback = callback;
        this.result = result;
    }

    @Override
    public Object invoke(CoroutineScope p1, Continuation<Unit> continuation) {
        switch (mode) {
            case 0:
                return ((SendMapResultContinuation) create(p1, continuation)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((SendMapResultContinuation) create(p1, continuation)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public Continuation create(Object obj, Continuation<?> continuation) {
        switch (mode) {
            case 0:
                Map result1 = (Map) result;
                return new SendMapResultContinuation(callback, result1, continuation, 0);
            default:
                Map result2 = (Map) result;
                return new SendMapResultContinuation(callback, result2, continuation, 1);
        }
    }

    @Override
    public Object invokeSuspend(Object result) {
        // The parameter named result is the coroutine resume value, while the map sent to Flutter
        // is the field this.result.
        ResultKt.throwOnFailure(result);
        callback.success(this.result);
        return Unit.INSTANCE;
    }
}
