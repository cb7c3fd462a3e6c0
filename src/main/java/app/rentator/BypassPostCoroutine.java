/*
 * Performs a POST through MainActivity.bypassHttpPost inside a coroutine, sending a string body
 * and a header map, then starts a second coroutine that reports the outcome. A kind-0
 * MapResultCoroutine carries the response map on success. A kind-0 ErrorResultCoroutine carries
 * the exception on failure. e builds a fresh copy through i, which stores the scope value, and
 * runs n on it. n gives that scope and the reporting coroutine to u_2.g.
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

public final class BypassPostCoroutine extends r4.h_2 implements y4.p_2 {
    /**
     * Only i sets this, and n reads it as h5.r. Calling n on an instance that i did not build
     * would leave it null.
     */
    public Object scope;
    public final MainActivity activity;
    public final String url;
    public final String body;
    /**
     * Declared as Object but always set from the Map argument. It is cast to Map<String, String>
     * at the call without checking its entries.
     */
    public final Object headers;
    public final n_2 resultSink;

    public BypassPostCoroutine(MainActivity mainActivity, String url, String body, Map map, n_2 methodChannelResult, Continuation continuation) {
        super(2, continuation);
        this.activity = mainActivity;
        this.url = url;
        this.body = body;
        this.headers = map;
        this.resultSink = methodChannelResult;
    }

    @Nullable
    @Override
    public final Object e(@Nullable Object scope, @Nullable Object completion) {
        return ((BypassPostCoroutine) i((h5.r) scope, (Continuation) completion)).n(Unit.INSTANCE);
    }

    @NotNull
    @Override
    public final Continuation i(@Nullable Object value, @NotNull Continuation continuation) {
        // Copies the request values and the result target into a new instance bound to the given
        // continuation.
        MainActivity mainActivity = this.activity;
        String url = this.url;
        String body = this.body;
        Map map = (Map) this.headers;
        n_2 methodChannelResult = this.resultSink;
        BypassPostCoroutine coroutine = new BypassPostCoroutine(mainActivity, url, body, map, methodChannelResult, continuation);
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
            Map responseMap = MainActivity.bypassHttpPost(
                this.activity,
                this.url,
                this.body,
                (Map<String, String>) this.headers
            );
            o5.e dispatcher = a0_2.a;
            u_2.g(
                coroutineScope,
                m5.n_2.a,
                new MapResultCoroutine(this.resultSink, responseMap, null, 0),
                2
            );
        } catch (Exception e) {
            Log.e(this.activity.logTag, "bypassHttpPost error: " + e.getMessage());
            o5.e dispatcher = a0_2.a;
            u_2.g(
                coroutineScope,
                m5.n_2.a,
                new ErrorResultCoroutine(this.resultSink, e, null, 0),
                2
            );
        }

        // The result of the request travels only through the reporting coroutine. n itself always
        // ends with Unit.INSTANCE.
        return Unit.INSTANCE;
    }
}
