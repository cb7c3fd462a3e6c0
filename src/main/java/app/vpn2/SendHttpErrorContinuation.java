/*
 * A coroutine body that fails a Flutter method call with code HTTP_ERROR, the captured exception's
 * message as text and null details. The GET and POST paths launch it with modes 1 and 0. create
 * keeps mode 0 and turns any other mode into 1. Each mode runs identical branches in invoke,
 * create and invokeSuspend, so the mode makes no visible difference.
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
 * Replies to a method call with an HTTP_ERROR carrying the exception message.
 */
public final class SendHttpErrorContinuation extends SuspendLambda implements Function2<CoroutineScope, Continuation<Unit>, Object> {
    /**
     * Only its message reaches Flutter; the exception type and stack trace stay on this side.
     */
    public final Exception exception;
    public final MethodChannel.Result callback;
    public final int mode;

    public SendHttpErrorContinuation(MethodChannel.Result callback, Exception exception, Continuation continuation, int mode) {
        super(2, continuation);
        this.mode = mode;
        this.callback = callback;
        this.exception = exception;
    }

    @Override
    public Object invoke(CoroutineScope p1, Continuation<Unit> continuation) {
        switch (mode) {
            case 0:
                return ((SendHttpErrorContinuation) create(p1, continuation)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((SendHttpErrorContinuation) create(p1, continuation)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public Continuation create(Object obj, Continuation<?> continuation) {
        switch (mode) {
            case 0:
                Exception ex = exception;
                return new SendHttpErrorContinuation(callback, ex, continuation, 0);
            default:
                Exception ex2 = exception;
                return new SendHttpErrorContinuation(callback, ex2, continuation, 1);
        }
    }

    @Override
    public Object invokeSuspend(Object result) {
        switch (mode) {
            case 0:
                ResultKt.throwOnFailure(result);
                // For an exception thrown without text this is null, and Flutter receives
                // HTTP_ERROR with a null message.
                String errMsg = exception.getMessage();
                callback.error("HTTP_ERROR", errMsg, null);
                return Unit.INSTANCE;
            default:
                ResultKt.throwOnFailure(result);
                String errMsg2 = exception.getMessage();
                callback.error("HTTP_ERROR", errMsg2, null);
                return Unit.INSTANCE;
        }
    }
}
