/*
 * Reports a stored exception by calling the a method of the held n_2 with the code HTTP_ERROR, the
 * exception's message and null. Kinds 0 and 1 follow identical paths. The kind is only carried
 * into the fresh instance that i builds and e then runs through n.
 */
package app.rentator;

import a4.n_2;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ErrorResultCoroutine extends r4.h_2 implements y4.p_2 {
    /**
     * Only 0 is matched. i turns every other value into 1, and e and n treat it the same way.
     */
    public final int kind;
    public final n_2 resultSink;
    public final Exception error;

    public ErrorResultCoroutine(n_2 methodChannelResult, Exception exc, Continuation continuation, int kind) {
        super(2, continuation);
        this.kind = kind;
        this.resultSink = methodChannelResult;
        // Read in n only for its message. Whatever the exception's type, the code sent is always
        // HTTP_ERROR.
        this.error = exc;
    }

    @Nullable
    @Override
    public final Object e(@Nullable Object scope, @Nullable Object completion) {
        switch (this.kind) {
            case 0:
                return ((ErrorResultCoroutine) i((h5.r) scope, (Continuation) completion)).n(Unit.INSTANCE);
            default:
                return ((ErrorResultCoroutine) i((h5.r) scope, (Continuation) completion)).n(Unit.INSTANCE);
        }
    }

    @NotNull
    @Override
    public final Continuation i(@Nullable Object value, @NotNull Continuation continuation) {
        switch (this.kind) {
            case 0:
                return new ErrorResultCoroutine(this.resultSink, this.error, continuation, 0);
            default:
                return new ErrorResultCoroutine(this.resultSink, this.error, continuation, 1);
        }
    }

    @Nullable
    @Override
    public final Object n(@NotNull Object result) {
        q4.h_2.getCOROUTINE_SUSPENDED();
        switch (this.kind) {
            case 0: {
                ResultKt.throwOnFailure(result);
                // getMessage can return null. In that case null is passed as the message.
                String message = this.error.getMessage();
                this.resultSink.a("HTTP_ERROR", message, null);
                return Unit.INSTANCE;
            }
            default: {
                ResultKt.throwOnFailure(result);
                String message = this.error.getMessage();
                this.resultSink.a("HTTP_ERROR", message, null);
                return Unit.INSTANCE;
            }
        }
    }
}
