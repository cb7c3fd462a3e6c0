/*
 * Performs a GET through MainActivity.bypassHttpGet inside a coroutine, then starts a second
 * coroutine that reports the outcome. On success that coroutine is a kind-1 MapResultCoroutine
 * holding the response map. On failure it is a kind-1 ErrorResultCoroutine holding the exception.
 * e builds a fresh copy through i, which also stores the scope value, and then runs n on it. n
 * hands that scope, m5.n_2.a and the reporting coroutine to u_2.g.
 */
package app.rentator;

import android.util.Log;

import com.dravevik.dravevik_flutter.MainActivity;

import a4.n_2;
import h5.a0_2;
import h5.u_2;

import java.util.Map;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BypassGetCoroutine extends r4.h_2 implements y4.p_2 {
    /**
     * Only i sets this. n casts it to h5.r, so it has to be filled before n runs, which is the
     * order e follows.
     */
    public Object scope;
    public final MainActivity activity;
    public final String url;
    /**
     * Declared as Object but always set from the Map argument. It is cast to Map<String, String>
     * for the request without checking the types of its entries.
     */
    public final Object params;
    public final n_2 resultSink;

    public BypassGetCoroutine(MainActivity mainActivity, String url, Map map, n_2 methodChannelResult, Continuation continuation) {
        super(2, continuation);
        this.activity = mainActivity;
        this.url = url;
        this.params = map;
        this.resultSink = methodChannelResult;
    }

    @Nullable
    @Override
    public final Object e(@Nullable Object scope, @Nullable Object completion) {
        return ((BypassGetCoroutine) i((h5.r) scope, (Continuation) completion)).n(Unit.INSTANCE);
    }

    @NotNull
    @Override
    public final Continuation i(@Nullable Object value, @NotNull Continuation continuation) {
        // Copies every captured value into the new instance, so the copy can run n without the
        // original.
        Map map = (Map) this.params;
        n_2 methodChannelResult = this.resultSink;
        BypassGetCoroutine coroutine = new BypassGetCoroutine(this.activity, this.url, map, methodChannelResult, continuation);
        coroutine.scope = value;
        return coroutine;
    }

    @Nullable
    @Override
    public final Object n(@NotNull Object result) {
        h5.r coroutineScope = (h5.r) this.scope;
        q4.h_2.getCOROUTINE_SUSPENDED();
        ResultKt.throwOnFailure(result);
        // Runs the request here and hands the outcome back to the method channel
        try {
            Map responseMap = MainActivity.bypassHttpGet(
                this.activity,
                this.url,
                (Map<String, String>) this.params
            );
            o5.e dispatcher = a0_2.a;
            u_2.g(
                coroutineScope,
                m5.n_2.a,
                new MapResultCoroutine(this.resultSink, responseMap, null, 1),
                2
            );
        } catch (Exception e) {
            Log.e(this.activity.logTag, "bypassHttpGet error: " + e.getMessage());
            o5.e dispatcher = a0_2.a;
            u_2.g(
                coroutineScope,
                m5.n_2.a,
                new ErrorResultCoroutine(this.resultSink, e, null, 1),
                2
            );
        }

        return Unit.INSTANCE;
    }
}
