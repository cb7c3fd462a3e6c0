package app.vpn2;

import functions.Function2;

import coroutines.CoroutineScope;

import continuations.Continuation;

import lambdas.SuspendLambda;

import outcomes.ResultKt;

import results.MethodResult;

import app.vpn.VpnResult;
import app.vpn.VpnFailure;

import basics.Unit;

/**
 * Modes 0 and 1 reply true or false to a method call; mode 2 tells whether a VpnResult is not a failure.
 */
public final class BooleanResultContinuation extends SuspendLambda implements Function2<Object, Continuation<? extends Boolean>, Object> {
    /**
     * Holds the MethodResult in modes 0 and 1. In mode 2 it holds the object passed to create,
     * which is later tested as a VpnResult.
     */
    public Object callback;
    public final int mode;

    public BooleanResultContinuation(MethodResult callback, Continuation<?> continuation, int mode) {
        super(2, continuation);
        this.mode = mode;
        this.callback = callback;
    }

    /**
     * Always mode 2. callback stays unset until create assigns it.
     */
    public BooleanResultContinuation(int arity, Continuation<?> continuation) {
        super(arity, continuation);
        this.mode = 2;
    }

    @Override
    public Object invoke(Object p1, Continuation<? extends Boolean> continuation) {
        switch (mode) {
            case 0:
                // Modes 0 and 1 require p1 to be a CoroutineScope. Mode 2 accepts any object.
                return ((BooleanResultContinuation) create(continuation, (CoroutineScope) p1)).invokeSuspend(Unit.INSTANCE);
            case 1:
                return ((BooleanResultContinuation) create(continuation, (CoroutineScope) p1)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((BooleanResultContinuation) create(continuation, p1)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public Continuation<Unit> create(Continuation<?> continuation, Object obj) {
        switch (mode) {
            case 0:
                return new BooleanResultContinuation((MethodResult) callback, continuation, 0);
            case 1:
                return new BooleanResultContinuation((MethodResult) callback, continuation, 1);
            default:
                BooleanResultContinuation continuation2 = new BooleanResultContinuation(2, continuation);
                continuation2.callback = obj;
                return (Continuation<Unit>) continuation2;
        }
    }

    @Override
    public Object invokeSuspend(Object result) {
        switch (mode) {
            case 0:
                ResultKt.throwOnFailure(result);
                ((MethodResult) callback).success(true);
                return Unit.INSTANCE;
            case 1:
                ResultKt.throwOnFailure(result);
                ((MethodResult) callback).success(false);
                return Unit.INSTANCE;
            default:
                ResultKt.throwOnFailure(result);
                // Returns a Boolean instead of replying: true unless the stored object is a
                // VpnFailure.
                return !((VpnResult) callback instanceof VpnFailure);
        }
    }
}
