/*
 * A WebViewClient that sends page-start URLs, page-finish URLs and error text to three
 * WebViewEventLogger callbacks. It also serves requests that pass g5.o_2.I against the portal
 * address through its own HTTP client instead of the WebView's loader. onPageStarted caches the
 * WebView's User-Agent and clears fallbackStarted, and the interception path and the fallback task
 * read that cached string. When a main-frame network error hits a qualifying URL, one WebViewTask
 * per page load refetches it on a new thread. Other main-frame failures send a user-facing message
 * to errorSink.
 */
package app.rentator;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.vpn.tunnel.q_2;

import java.util.LinkedHashMap;
import java.util.Map;

import q5.u_2;

public final class FallbackWebViewClient extends WebViewClient {
    /**
     * Cleared at each onPageStarted and set when a fallback thread starts. Between two page
     * starts, onReceivedError therefore starts at most one fallback.
     */
    public boolean fallbackStarted;
    public final WebViewEventLogger pageStartSink;
    public final WebViewEventLogger pageFinishSink;
    public final WebViewEventLogger errorSink;
    public final String logTag;
    /**
     * Built once in the constructor and reused for every intercepted request.
     */
    public final q5.o_2 httpClient;
    /**
     * Stays empty until onPageStarted reads the WebView's User-Agent. If reading throws, it stays
     * empty and the read is tried again on the next page start, because the check is for length
     * zero.
     */
    public String userAgent;

    public FallbackWebViewClient(
        WebViewEventLogger pageStartSink,
        WebViewEventLogger pageFinishSink,
        WebViewEventLogger errorSink
    ) {
        this.pageStartSink = pageStartSink;
        this.pageFinishSink = pageFinishSink;
        this.errorSink = errorSink;
        this.logTag = "MilkWebViewClient";

        q5.n_2 builder = new q5.n_2();
        builder.r = r5.b_2.b();
        builder.s = r5.b_2.b();
        builder.h = true;
        builder.i = true;
        this.httpClient = new q5.o_2(builder);
        this.userAgent = "";
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        // A null URL reaches the sink as an empty string, but the log line still prints null.
        String pageUrl = url == null ? "" : url;

        this.pageFinishSink.invoke(pageUrl);
        String message = "onPageFinished: " + url;
        Log.d(this.logTag, message);
    }

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        super.onPageStarted(webView, url, bitmap);
        // Clearing the flag gives every new page load its own single fallback attempt.
        this.fallbackStarted = false;

        // Cache the WebView's User-Agent for requests made off the main thread
        if (webView != null && this.userAgent.length() == 0) {
            try {
                this.userAgent = webView.getSettings().getUserAgentString();
            } catch (Exception e) {
                this.userAgent = "";
            }
        }

        String pageUrl = url != null ? url : "";

        this.pageStartSink.invoke(pageUrl);
        String message = "onPageStarted: " + url;
        Log.d(this.logTag, message);
    }

    @Override
    public final void onReceivedError(
        WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError
    ) {
        super.onReceivedError(webView, webResourceRequest, webResourceError);

        // A null request counts as not main-frame, so only the log line runs for it.
        boolean mainFrame = webResourceRequest != null && webResourceRequest.isForMainFrame();
        Uri uri;
        String url;
        // Falls back to the text unknown when the request, its Uri or the Uri's string is null.
        if (webResourceRequest == null || (uri = webResourceRequest.getUrl()) == null || (url = uri.toString()) == null) {
            url = "unknown";
        }

        // A null error is logged with code -1.
        String message = "Network Error - mainFrame=" + mainFrame + ", url=" + url + ", code=" + (webResourceError != null ? webResourceError.getErrorCode() : -1);
        Log.e(this.logTag, message);

        // Retry a failed main frame of the site once through OkHttp
        if (mainFrame && !this.fallbackStarted && g5.o_2.I(url, "https://portal.example/", false)) {
            this.fallbackStarted = true;
            Log.d(this.logTag, "Main frame error → OkHttp fallback loading: ".concat(url));
            Thread thread = new Thread(new WebViewTask(this, url, webView));
            thread.start();
        } else if (mainFrame) {
            this.errorSink.invoke(
                "Unable to connect. Please check your network."
            );
        }
    }

    @Override
    public final void onReceivedHttpError(
        WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse
    ) {
        super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);

        boolean mainFrame = webResourceRequest != null && webResourceRequest.isForMainFrame();
        Uri uri;
        String url;
        if (webResourceRequest == null || (uri = webResourceRequest.getUrl()) == null || (url = uri.toString()) == null) {
            url = "unknown";
        }

        int statusCode = -1;
        if (webResourceResponse != null) {
            statusCode = webResourceResponse.getStatusCode();
        }

        String message = "HTTP Error - mainFrame=" + mainFrame + ", url=" + url + ", status=" + statusCode;
        Log.e(this.logTag, message);

        if (mainFrame) {
            String errorMessage;
            // For example, status 503 gives the unavailable text, 525 gives the SSL text, and 404
            // or a missing response (-1) gives the generic text. Sub-resource HTTP errors are only
            // logged.
            if (statusCode == 503) {
                errorMessage = "Server is temporarily unavailable. Please try again later.";
            } else if (statusCode == 525) {
                errorMessage = "Server SSL connection failed. Please try again later.";
            } else {
                errorMessage = "Unable to connect. Please try again later.";
            }

            this.errorSink.invoke(errorMessage);
        }
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(
        WebView webView, WebResourceRequest webResourceRequest
    ) {
        Uri uri;
        // Returning null lets the WebView load the resource itself. That happens for requests that
        // do not qualify and for any failure below.
        if (webResourceRequest != null && (uri = webResourceRequest.getUrl()) != null) {
            String urlString = uri.toString();
            // Requests to the site are served through OkHttp instead of the WebView's stack
            if (urlString != null && g5.o_2.I(urlString, "https://portal.example/", false)) {
                q5.s_2 response = null;
                try {
                    String userAgent = this.userAgent;
                    // When no User-Agent has been cached yet, the header is sent with an empty
                    // value.
                    if (userAgent.length() == 0) {
                        Log.d(this.logTag, "User-Agent not cached, requesting on main thread");
                        userAgent = "";
                    }

                    // Gives the builder the URL, the WebView's own request method and fixed
                    // User-Agent, Accept and Accept-Language values.
                    q_2 requestBuilder = new q_2(15);
                    requestBuilder.y(urlString);
                    String method = webResourceRequest.getMethod();
                    requestBuilder.q(method, null);
                    requestBuilder.o("User-Agent", userAgent);
                    requestBuilder.o("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
                    requestBuilder.o("Accept-Language", "ko-KR,ko;q=0.9,en-US;q=0.8,en;q=0.7");
                    f3.e okRequest = requestBuilder.e();

                    response = new u5.g_2(this.httpClient, okRequest).c();
                    u_2 body = response.k;
                    String header = q5.s_2.d("Content-Type", response);
                    // A missing Content-Type is treated as HTML in UTF-8, which then decides the
                    // mime type and encoding below.
                    if (header == null) {
                        header = "text/html; charset=utf-8";
                    }

                    String mimeType;
                    if (g5.g_2.K(header, ";", false)) {
                        mimeType = g5.g_2.f0(header);
                    } else {
                        mimeType = header;
                    }

                    // The encoding stays utf-8 unless the header contains charset=, in which case
                    // it is derived from that header through d0, f0 and h0.
                    String encoding = "utf-8";
                    if (g5.g_2.K(header, "charset=", false)) {
                        String afterCharset = g5.g_2.d0(header, "charset=");
                        String charsetValue = g5.g_2.f0(afterCharset);
                        encoding = g5.g_2.h0(charsetValue).toString();
                    }

                    int code = response.h;
                    String message = response.g;
                    // HTTP/2 has no reason phrase, and WebResourceResponse refuses an empty one.
                    if (message.trim().isEmpty()) {
                        message = "HTTP " + code;
                    }

                    // A LinkedHashMap keeps the headers in response order. If a name repeats, put
                    // keeps only its last value.
                    Map<String, String> headerMap = new LinkedHashMap<>();
                    q5.j_2 headers = response.j;
                    int index = 0;
                    int size = headers.size();

                    while (index < size) {
                        headerMap.put(headers.d(index), headers.f(index));
                        index++;
                    }

                    // Non-2xx statuses are still handed to the WebView with their code and
                    // message. Only the log level differs.
                    if (200 <= code && code < 300) {
                        Log.d(this.logTag, "OkHttp interception success: " + urlString + " (" + code + ")");
                    } else {
                        Log.w(this.logTag, "OkHttp interception status: " + urlString + " (" + code + " " + message + ")");
                    }

                    // When the response has no body, a null stream is passed.
                    return new WebResourceResponse(
                        mimeType,
                        encoding,
                        code,
                        message,
                        headerMap,
                        body != null ? body.i().p() : null
                    );
                } catch (Exception e) {
                    Log.e(this.logTag, "OkHttp interception failed for ".concat(urlString), e);
                    // A response that could not be handed on is closed, so its connection is released.
                    if (response != null) {
                        response.close();
                    }
                    // The WebView then loads this request through its own stack.
                    return null;
                }
            }
        }
        return null;
    }
}
