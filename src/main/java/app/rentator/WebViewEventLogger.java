/*
 * Callback that logs a WebView event string under the activity's tag. Kind 0 logs a page start and
 * kind 1 a page finish, both at debug level, and any other kind logs the text at error level. Each
 * call returns Unit; VpnMethodHandler hands all three kinds to FallbackWebViewClient.
 */
package app.rentator;

import android.util.Log;

import com.dravevik.dravevik_flutter.MainActivity;

import kotlin.Unit;

public final class WebViewEventLogger implements y4.l_2 {
    public final int kind;
    public final MainActivity activity;

    public WebViewEventLogger(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final Object f(Object obj) {
        String it = (String) obj;
        switch (this.kind) {
            case 0:
                int startedMarker = MainActivity.classMarker;
                Log.d(this.activity.tag, "WebView page started: " + it);
                return Unit.INSTANCE;
            case 1:
                int finishedMarker = MainActivity.classMarker;
                Log.d(this.activity.tag, "WebView page finished: " + it);
                return Unit.INSTANCE;
            default:
                int errorMarker = MainActivity.classMarker;
                Log.e(this.activity.tag, "WebView error: " + it);
                return Unit.INSTANCE;
        }
    }
}
