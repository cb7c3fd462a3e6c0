/*
 * A coroutine body that answers a Flutter method call with a fixed boolean: mode 0 replies true
 * and any other mode replies false. invoke builds a fresh instance through create and runs
 * invokeSuspend on it at once, and the body never suspends.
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
 * Modes 0 and 1 reply true or false to a method call; mode 2 tells whether a VpnResult is not a failure.
 */
public final class BooleanResultContinuation extends SuspendLambda implements Function2<Object, Continuation<? extends Boolean>, Object> {
    /**
     * Holds the MethodChannel.Result despite its Object type, and create and invokeSuspend cast it
     * back.
     */
    public Object callback;
    public final int mode;

    /**
     * The 2 passed to super is the arity of this two-argument suspend lambda.
     */
    public BooleanResultContinuation(MethodChannel.Result callback, Continuation continuation, int mode) {
        super(2, continuation);
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public Object invoke(Object p1, Continuation<? extends Boolean> continuation) {
        switch (mode) {
            case 0:
                // Modes 0 and 1 require p1 to be a CoroutineScope.
                return ((BooleanResultContinuation) create((CoroutineScope) p1, continuation)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((BooleanResultContinuation) create((CoroutineScope) p1, continuation)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public Continuation create(Object obj, Continuation<?> continuation) {
        // A copy keeps mode 0 only when this instance is mode 0. Any other mode, e.g. 2, yields a
        // copy with mode 1, which still replies false.
        switch (mode) {
            case 0:
                return new BooleanResultContinuation((MethodChannel.Result) callback, continuation, 0);
            default:
                return new BooleanResultContinuation((MethodChannel.Result) callback, continuation, 1);
        }
    }

    @Override
    public Object invokeSuspend(Object result) {
        switch (mode) {
            case 0:
                // A failed resume value is rethrown here, so no reply is sent in that case.
                ResultKt.throwOnFailure(result);
                ((MethodChannel.Result) callback).success(true);
                return Unit.INSTANCE;
            default:
                ResultKt.throwOnFailure(result);
                ((MethodChannel.Result) callback).success(false);
                return Unit.INSTANCE;
        }
    }
}
