/*
 * Runs a WebView client that reports page starts, page finishes and errors through three logger
 * callbacks, and fetches requests under the portal URL prefix itself through OkHttp. onPageStarted
 * clears the fallback flag and caches the WebView's User-Agent once. shouldInterceptRequest then
 * sends that User-Agent on its OkHttp call and turns the reply into a WebResourceResponse; it
 * returns null for other URLs or on failure, so the WebView loads the page itself. A main-frame
 * network error on a portal URL starts one WebViewTask thread per page load, while other
 * main-frame network errors and main-frame HTTP errors send a user-facing message to the error
 * callback.
 */
package app.vpn2;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import app.rentator.WebViewTask;

import kotlin.text.StringsKt;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class FallbackWebViewClient extends WebViewClient {
    public final WebViewLogger startCallback;
    public final OkHttpClient httpClient;
    /**
     * Set when a main-frame error has started the background fallback. onPageStarted clears it, so
     * a page load starts at most one fallback thread; a second main-frame error on the same page
     * takes the plain error-message branch.
     */
    public boolean fallbackTriggered;
    public final WebViewLogger errorCallback;
    public final WebViewLogger finishCallback;
    public final String tag = "AppWebViewClient";
    /**
     * Stays empty until onPageStarted reads it from a non-null WebView's settings, then is never
     * refreshed. shouldInterceptRequest, which Android calls off the UI thread, reads this field
     * instead of touching the WebView settings.
     */
    public String userAgent = "";

    public FallbackWebViewClient(WebViewLogger startCallback, WebViewLogger finishCallback, WebViewLogger errorCallback) {
        this.startCallback = startCallback;
        this.finishCallback = finishCallback;
        this.errorCallback = errorCallback;
        // One client serves every intercepted request: 10 s connect and read timeouts, with
        // redirects followed, including those that switch between http and https, so the WebView
        // receives only the final response.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(10, TimeUnit.SECONDS);
        builder.readTimeout(10, TimeUnit.SECONDS);
        builder.followRedirects(true);
        builder.followSslRedirects(true);
        this.httpClient = builder.build();
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        // A null URL reaches the callback as an empty string, so the callback never receives null.
        this.finishCallback.invoke(url != null ? url : "");
        StringBuilder sb = new StringBuilder();
        sb.append("onPageFinished: ");
        sb.append(url);
        Log.d(this.tag, sb.toString());
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        super.onPageStarted(webView, url, bitmap);
        this.fallbackTriggered = false;
        // Read only while the cache is empty. If the read throws or returns null, the field stays
        // empty and the next page start tries again.
        if (webView != null && this.userAgent.length() == 0) {
            String cachedUserAgent = "";
            try {
                String userAgentString = webView.getSettings().getUserAgentString();
                if (userAgentString != null) {
                    cachedUserAgent = userAgentString;
                }
            } catch (Exception ignored) {
            }
            this.userAgent = cachedUserAgent;
        }
        this.startCallback.invoke(url != null ? url : "");
        StringBuilder sb = new StringBuilder();
        sb.append("onPageStarted: ");
        sb.append(url);
        Log.d(this.tag, sb.toString());
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        super.onReceivedError(webView, webResourceRequest, webResourceError);
        // A null request counts as a sub-resource, so it is only logged and never reaches the
        // error callback.
        boolean isMainFrame = webResourceRequest != null && webResourceRequest.isForMainFrame();
        Uri url;
        String uri;
        if (webResourceRequest == null || (url = webResourceRequest.getUrl()) == null || (uri = url.toString()) == null) {
            uri = "unknown";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Network Error - mainFrame=");
        sb.append(isMainFrame);
        sb.append(", url=");
        sb.append(uri);
        sb.append(", code=");
        // -1 stands in for the code when no error object was passed.
        sb.append(webResourceError != null ? webResourceError.getErrorCode() : -1);
        Log.e(this.tag, sb.toString());
        // The fallback runs only for a main-frame error on a URL that starts with the portal
        // prefix (case-sensitive), when no fallback has run yet for this page. Any other
        // main-frame error shows the network message; sub-resource errors are only logged.
        if (!isMainFrame || this.fallbackTriggered || !StringsKt.startsWith(uri, "https://portal.service.example/", false)) {
            if (isMainFrame) {
                this.errorCallback.invoke("Unable to connect. Please check your network.");
            }
        } else {
            this.fallbackTriggered = true;
            StringBuilder fallbackMessage = new StringBuilder();
            fallbackMessage.append("Main frame error → OkHttp fallback loading: ");
            fallbackMessage.append(uri);
            Log.d(this.tag, fallbackMessage.toString());
            // The URL and the view go to a WebViewTask on a new thread, which keeps the network
            // work off the UI thread that delivers this callback.
            new Thread(new WebViewTask(this, uri, webView)).start();
        }
    }

    @Override
    public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
        super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
        boolean isMainFrame = webResourceRequest != null && webResourceRequest.isForMainFrame();
        Uri url;
        String uri;
        if (webResourceRequest == null || (url = webResourceRequest.getUrl()) == null || (uri = url.toString()) == null) {
            uri = "unknown";
        }
        // -1 marks a missing response; it falls through to the generic message.
        int statusCode = webResourceResponse != null ? webResourceResponse.getStatusCode() : -1;
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP Error - mainFrame=");
        sb.append(isMainFrame);
        sb.append(", url=");
        sb.append(uri);
        sb.append(", status=");
        sb.append(statusCode);
        Log.e(this.tag, sb.toString());
        if (isMainFrame) {
            String message = "Unable to connect. Please try again later.";
            // Only 503 and 525 get their own text; any other status, such as 404, shows the
            // generic message.
            if (statusCode == 503) {
                message = "Server is temporarily unavailable. Please try again later.";
            } else if (statusCode == 525) {
                message = "Server SSL connection failed. Please try again later.";
            }
            this.errorCallback.invoke(message);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        Uri url;
        String uri;
        // Returning null leaves the request to the WebView's own loader; only URLs with the exact
        // portal prefix are fetched here.
        if (webResourceRequest == null || (url = webResourceRequest.getUrl()) == null || (uri = url.toString()) == null || !StringsKt.startsWith(uri, "https://portal.service.example/", false)) {
            return null;
        }
        Response response = null;
        try {
            String requestUserAgent = this.userAgent;
            // With no cached value, an empty User-Agent header is sent.
            if (requestUserAgent.length() == 0) {
                Log.d(this.tag, "User-Agent not cached, requesting on main thread");
                requestUserAgent = "";
            }
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(uri);
            String method = webResourceRequest.getMethod();
            // No request body is forwarded. For a method that OkHttp requires a body for, such as
            // POST, this call throws, and the catch hands the request back to the WebView.
            requestBuilder.method(method, null);
            requestBuilder.header("User-Agent", requestUserAgent);
            requestBuilder.header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            // Asks for Korean first, then English.
            requestBuilder.header("Accept-Language", "ko-KR,ko;q=0.9,en-US;q=0.8,en;q=0.7");
            Request request = requestBuilder.build();
            // execute() is synchronous and blocks this interception thread until a reply comes or
            // a 10 s timeout fails.
            response = this.httpClient.newCall(request).execute();
            ResponseBody body = response.body();
            String contentType = response.header("Content-Type");
            if (contentType == null) {
                contentType = "text/html; charset=utf-8";
            }
            // Example: "text/html; charset=EUC-KR; x=y" gives mime type "text/html".
            String mimeType = StringsKt.contains(contentType, ";", false) ? StringsKt.substringBefore(contentType, ";", contentType) : contentType;
            // Takes the text after "charset=" up to the next ";" and trims it: the example above
            // gives "EUC-KR"; with no charset, "utf-8" is used.
            String encoding = StringsKt.contains(contentType, "charset=", false)
                    ? StringsKt.trim(StringsKt.substringAfter(contentType, "charset=", contentType).split(";")[0]).toString() : "utf-8";
            int statusCode = response.code();
            String reasonPhrase = response.message();
            // HTTP/2 has no reason phrase, and WebResourceResponse refuses an empty one.
            if (reasonPhrase.trim().isEmpty()) {
                reasonPhrase = "HTTP " + statusCode;
            }
            // Keeps the header order; a repeated name such as Set-Cookie keeps only its last
            // value, because put overwrites.
            LinkedHashMap responseHeaders = new LinkedHashMap();
            Headers headers = response.headers();
            int size = headers.size();
            for (int index = 0; index < size; index++) {
                responseHeaders.put(headers.name(index), headers.value(index));
            }
            // Non-2xx replies are still handed to the WebView with their status; only the log
            // level differs.
            if (200 <= statusCode && statusCode < 300) {
                Log.d(this.tag, "OkHttp interception success: " + uri + " (" + statusCode + ")");
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append("OkHttp interception status: ");
                sb.append(uri);
                sb.append(" (");
                sb.append(statusCode);
                sb.append(" ");
                sb.append(reasonPhrase);
                sb.append(")");
                Log.w(this.tag, sb.toString());
            }
            // The response stays open because the WebView reads its body stream.
            return new WebResourceResponse(mimeType, encoding, statusCode, reasonPhrase, responseHeaders, body != null ? body.byteStream() : null);
        } catch (Exception exception) {
            StringBuilder sb = new StringBuilder();
            sb.append("OkHttp interception failed for ");
            sb.append(uri);
            Log.e(this.tag, sb.toString(), exception);
            // A response that could not be handed on is closed, so its connection is released.
            if (response != null) {
                response.close();
            }
            // Null lets the WebView retry the URL itself, and a failure there can reach
            // onReceivedError and its fallback.
            return null;
        }
    }
}
