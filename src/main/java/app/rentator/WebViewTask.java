/*
 * Retries a page whose main-frame load failed. A kind-0 task runs on a worker thread, fetches the
 * URL with the client's HTTP client and cached User-Agent, and derives a charset from
 * Content-Type. When the response is 2xx with a body, it posts a kind-1 task to the WebView. The
 * kind-1 task runs through post and loads that HTML under the portal base URL with the derived
 * charset. An unusable response or a thrown exception sends a message to the client's
 * errorCallback instead.
 */
package app.rentator;

import android.util.Log;
import android.webkit.ClientCertRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import app.vpn2.FallbackWebViewClient;
import app.vpn2.WebViewLogger;

import kotlin.text.StringsKt;

import okhttp3.Request;
import okhttp3.Response;

import okhttp3.ResponseBody;

/**
 * A Runnable whose work depends on kind: 0 fetches a page on a worker thread, 1 loads HTML into a
 * WebView. The three Object fields hold different types for each kind and are cast back in run.
 */
public final class WebViewTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;
    public final Object extra;

    public WebViewTask(FallbackWebViewClient fallbackWebViewClient, String url, WebView webView) {
        this.kind = 0;
        this.extra = fallbackWebViewClient;
        this.payload = url;
        this.target = webView;
    }

    /**
     * Built only by the kind-0 branch after a fetch with a non-empty body, so html is never empty
     * here.
     */
    public WebViewTask(WebView webView, String html, String encoding) {
        this.kind = 1;
        this.target = webView;
        this.payload = html;
        this.extra = encoding;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Fetch the page through OkHttp and load the body into the WebView
                FallbackWebViewClient fallbackWebViewClient = (FallbackWebViewClient) this.extra;
                WebViewLogger webViewEventLogger = fallbackWebViewClient.errorCallback;
                String tag = fallbackWebViewClient.tag;
                String url = (String) this.payload;
                WebView webView = (WebView) this.target;
                String responseText = "";
                try {
                    // This may be empty if the client never cached a User-Agent, and the header is
                    // then sent empty.
                    String userAgent = fallbackWebViewClient.userAgent;

                    Request.Builder builder = new Request.Builder();
                    builder.url(url);
                    builder.header("User-Agent", userAgent);
                    builder.header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
                    builder.header("Accept-Language", "ko-KR,ko;q=0.9,en-US;q=0.8,en;q=0.7");
                    Request okRequest = builder.build();

                    // execute blocks this worker thread until a response arrives, and throws
                    // IOException on a network failure, which the catch below handles.
                    Response response = fallbackWebViewClient.httpClient.newCall(okRequest).execute();
                    int code = response.code();
                    ResponseBody body = response.body();
                    if (body != null) {
                        responseText = body.string();
                    }

                    String header = response.header("Content-Type");
                    if (header == null) {
                        header = "text/html; charset=utf-8";
                    }
                    String charset;
                    // For example, text/html; charset=EUC-KR; q=1 gives EUC-KR, and text/html with
                    // no charset gives UTF-8. The default header gives utf-8.
                    if (StringsKt.contains(header, "charset=", false)) {
                        charset = StringsKt.substringAfter(header, "charset=", header);
                        charset = StringsKt.trim(charset.split(";")[0]).toString();
                    } else {
                        charset = "UTF-8";
                    }

                    Log.d(tag, "OkHttp fallback result: code=" + code + ", bodyLen=" + responseText.length());
                    // Only a 2xx status with a non-empty body is loaded. Anything else, including
                    // a 2xx with an empty body, sends the connect message to errorCallback.
                    if (200 <= code && code < 300 && responseText.length() > 0) {
                        if (webView != null) {
                            // post moves the load onto the WebView's UI thread, since WebView
                            // methods must be called there. A null WebView drops the page without
                            // any error message.
                            webView.post(new WebViewTask(webView, responseText, charset));
                        }
                    } else {
                        webViewEventLogger.invoke("Unable to connect. Please try again later.");
                    }
                } catch (Exception e) {
                    Log.e(tag, "OkHttp fallback failed", e);
                    webViewEventLogger.invoke("Unable to connect. Please check your network.");
                }
                return;
            }
            case 1:
                ((WebView) this.target).loadDataWithBaseURL(
                    "https://portal.example/",
                    (String) this.payload,
                    "text/html",
                    (String) this.extra,
                    null
                );
                return;
        }
    }
}
