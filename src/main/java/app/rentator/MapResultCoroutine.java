/*
 * Hands a stored map to the d method of the held n_2 when run. e builds a fresh instance for the
 * given completion through i and runs n on it. Kinds 0 and 1 behave the same, and the kind is only
 * carried into the copy.
 */
package app.rentator;

import a4.n_2;
import java.util.Map;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MapResultCoroutine extends r4.h_2 implements y4.p_2 {
    /**
     * Only 0 is matched. i turns any other value into 1, and n handles both the same way.
     */
    public final int kind;
    public final n_2 resultSink;
    /**
     * Declared as Object but always set from the Map constructor argument and cast back to Map in
     * i. A null map is passed on as null.
     */
    public final Object resultMap;

    public MapResultCoroutine(n_2 methodChannelResult, Map map, Continuation continuation, int kind) {
        super(2, continuation);
        this.kind = kind;
        this.resultSink = methodChannelResult;
        this.resultMap = map;
    }

    @Nullable
    @Override
    public final Object e(@Nullable Object scope, @Nullable Object completion) {
        switch (this.kind) {
            case 0:
                return ((MapResultCoroutine) i((h5.r) scope, (Continuation) completion)).n(Unit.INSTANCE);
            default:
                return ((MapResultCoroutine) i((h5.r) scope, (Continuation) completion)).n(Unit.INSTANCE);
        }
    }

    @NotNull
    @Override
    public final Continuation i(@Nullable Object value, @NotNull Continuation continuation) {
        switch (this.kind) {
            case 0:
                return new MapResultCoroutine(this.resultSink, (Map) this.resultMap, continuation, 0);
            default:
                return new MapResultCoroutine(this.resultSink, (Map) this.resultMap, continuation, 1);
        }
    }

    @Nullable
    @Override
    public final Object n(@NotNull Object result) {
        q4.h_2.getCOROUTINE_SUSPENDED();
        switch (this.kind) {
            case 0:
                ResultKt.throwOnFailure(result);
                // The map is forwarded as it is, with no copy or check of its contents.
                this.resultSink.d(this.resultMap);
                return Unit.INSTANCE;
            default:
                ResultKt.throwOnFailure(result);
                this.resultSink.d(this.resultMap);
                return Unit.INSTANCE;
        }
    }
}
