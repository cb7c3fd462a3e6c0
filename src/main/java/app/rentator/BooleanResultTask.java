/*
 * Coroutine body that delivers a fixed boolean to a result object: e builds a fresh copy through i
 * carrying the same $result and $actual, then runs n on it. n rethrows any failure passed in,
 * boxes $actual and hands it to $result through d, returning Unit.
 */
package app.rentator;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class BooleanResultTask extends r4.h_2 implements y4.p_2 {
    public final a4.n_2 $result;
    public final boolean $actual;

    public BooleanResultTask(a4.n_2 methodChannelResult, boolean z, Continuation continuation) {
        super(2, continuation);
        this.$result = methodChannelResult;
        this.$actual = z;
    }

    @Override
    public final Object e(Object obj, Object obj2) {
        return ((BooleanResultTask) i((h5.r) obj, (Continuation) obj2)).n(Unit.INSTANCE);
    }

    @Override
    public final Continuation i(Object obj, Continuation continuation) {
        return new BooleanResultTask(this.$result, this.$actual, continuation);
    }

    @Override
    public final Object n(Object obj) {
        q4.h_2.getCOROUTINE_SUSPENDED();
        kotlin.ResultKt.throwOnFailure(obj);
        Boolean actual = this.$actual;
        this.$result.d(actual);
        return Unit.INSTANCE;
    }
}
