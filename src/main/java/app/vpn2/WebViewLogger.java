/*
 * A one-argument callback that writes one line under the activity's log tag for the given URL.
 * Levels 0 and 1 write debug lines, and every other level, not just 2, writes an error-level line.
 * It returns Unit.INSTANCE, so it fits where a Kotlin (String) -> Unit function is expected.
 */
package app.vpn2;

import android.util.Log;

import com.dravevik.dravevik_flutter.MainActivity;

import kotlin.jvm.functions.Function1;

import kotlin.Unit;

/**
 * Logs WebView events; logLevel selects page started, page finished or error.
 */
public final class WebViewLogger implements Function1<String, Unit> {
    public final int logLevel;
    public final MainActivity activity;

    public WebViewLogger(MainActivity activity, int logLevel) {
        this.logLevel = logLevel;
        this.activity = activity;
    }

    @Override
    public Unit invoke(String url) {
        switch (logLevel) {
            case 0:
                Log.d(activity.logTag, "WebView page started: " + url);
                break;
            case 1:
                Log.d(activity.logTag, "WebView page finished: " + url);
                break;
            default:
                Log.e(activity.logTag, "WebView error: " + url);
                break;
        }
        return Unit.INSTANCE;
    }
}
