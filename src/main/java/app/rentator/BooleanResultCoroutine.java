/*
 * Runs a coroutine body chosen by kind. Kinds 0 and 1 hand Boolean.TRUE or Boolean.FALSE to the d
 * method of the held n_2. Kind 2 returns whether its scope value is not a v0_2. Each run enters
 * through e, which calls i to build a fresh instance for the given completion and then runs n on
 * that instance with Unit.INSTANCE. The resultSink field holds an n_2 for kinds 0 and 1, and the
 * f1_2 scope value for kind 2.
 */
package app.rentator;

import a4.n_2;
import app.vpn.tunnel.f1_2;
import app.vpn.tunnel.v0_2;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BooleanResultCoroutine extends r4.h_2 implements y4.p_2 {
    /**
     * Only 0 and 1 get their own branches in e, i and n. Any other value takes the kind-2
     * branches, and the second constructor fixes it at 2.
     */
    public final int kind;
    public Object resultSink;

    public BooleanResultCoroutine(n_2 methodChannelResult, Continuation continuation, int kind) {
        super(2, continuation);
        this.kind = kind;
        this.resultSink = methodChannelResult;
    }

    /**
     * Leaves resultSink null. The kind-2 branch of i fills it with the scope value right after
     * construction, before n reads it.
     */
    public BooleanResultCoroutine(int arity, Continuation continuation) {
        super(arity, continuation);
        this.kind = 2;
    }

    @Nullable
    @Override
    public final Object e(@Nullable Object scope, @Nullable Object completion) {
        switch (this.kind) {
            case 0:
                return ((BooleanResultCoroutine) i((h5.r) scope, (Continuation) completion))
                        .n(Unit.INSTANCE);
            case 1:
                return ((BooleanResultCoroutine) i((h5.r) scope, (Continuation) completion))
                        .n(Unit.INSTANCE);
            default:
                return ((BooleanResultCoroutine) i((f1_2) scope, (Continuation) completion))
                        .n(Unit.INSTANCE);
        }
    }

    @NotNull
    @Override
    public final Continuation i(@Nullable Object value, @NotNull Continuation continuation) {
        switch (this.kind) {
            case 0:
                return new BooleanResultCoroutine((n_2) this.resultSink, continuation, 0);
            case 1:
                return new BooleanResultCoroutine((n_2) this.resultSink, continuation, 1);
            default:
                BooleanResultCoroutine coroutine = new BooleanResultCoroutine(2, continuation);
                coroutine.resultSink = value;
                return coroutine;
        }
    }

    @Nullable
    @Override
    public final Object n(@NotNull Object result) {
        q4.h_2.getCOROUTINE_SUSPENDED();
        switch (this.kind) {
            case 0:
                ResultKt.throwOnFailure(result);
                ((n_2) this.resultSink).d(Boolean.TRUE);
                return Unit.INSTANCE;
            case 1:
                ResultKt.throwOnFailure(result);
                ((n_2) this.resultSink).d(Boolean.FALSE);
                return Unit.INSTANCE;
            default:
                ResultKt.throwOnFailure(result);
                // A v0_2 value yields false and any other f1_2 yields true. A null value also
                // yields true, because instanceof is false for null.
                return Boolean.valueOf(!((f1_2) this.resultSink instanceof v0_2));
        }
    }
}
