package app.rentator;

import android.util.Log;
import android.webkit.ClientCertRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import app.vpn.tunnel.n0_2;
import app.vpn.tunnel.q_2;

import i4.c0_2;
import i4.v0_2;

import java.util.logging.Logger;

import q5.u_2;

/**
 * A Runnable whose work depends on kind: 0 fetches a page on a worker thread, 1 loads HTML into a
 * WebView, 2 and 3 forward WebView callbacks over a Flutter pigeon channel, and 4 hands an event
 * to a transport backend. The three Object fields hold different types for each kind and are cast
 * back in run.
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
     * kind must be 2, with a ClientCertRequest as request, or 3, with a WebResourceRequest. Any
     * other value falls to the default branch, whose casts would fail.
     */
    public WebViewTask(v0_2 pigeonInstance, WebView webView, Object request, int kind) {
        this.kind = kind;
        this.extra = pigeonInstance;
        this.target = webView;
        this.payload = request;
    }

    public WebViewTask(WebView webView, String html, String encoding) {
        this.kind = 1;
        this.target = webView;
        this.payload = html;
        this.extra = encoding;
    }

    /**
     * Always kind 4. The event is kept in target and the transport context in payload.
     */
    public WebViewTask(o1.b_2 scheduler, j1.i_2 transportContext, c0_2 replyCallback, j1.h_2 event) {
        this.kind = 4;
        this.extra = scheduler;
        this.payload = transportContext;
        this.target = event;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Fetch the page through OkHttp and load the body into the WebView
                FallbackWebViewClient fallbackWebViewClient = (FallbackWebViewClient) this.extra;
                WebViewEventLogger webViewEventLogger = fallbackWebViewClient.errorSink;
                String tag = fallbackWebViewClient.logTag;
                String url = (String) this.payload;
                WebView webView = (WebView) this.target;
                // Stays empty when the response has no body, which is treated as a failure below.
                String responseText = "";
                try {
                    String userAgent = fallbackWebViewClient.userAgent;

                    q_2 builder = new q_2(15);
                    builder.y(url);
                    builder.o("User-Agent", userAgent);
                    builder.o("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
                    builder.o("Accept-Language", "ko-KR,ko;q=0.9,en-US;q=0.8,en;q=0.7");
                    f3.e okRequest = builder.e();

                    q5.s_2 response = new u5.g_2(fallbackWebViewClient.httpClient, okRequest).c();
                    int code = response.h;
                    u_2 body = response.k;
                    if (body != null) {
                        responseText = body.m();
                    }

                    // A missing Content-Type is treated as HTML in UTF-8.
                    String header = q5.s_2.d("Content-Type", response);
                    if (header == null) {
                        header = "text/html; charset=utf-8";
                    }
                    String charset;
                    // The charset comes from the text after "charset="; without that marker it is
                    // "UTF-8".
                    if (g5.g_2.K(header, "charset=", false)) {
                        charset = g5.g_2.d0(header, "charset=");
                        charset = g5.g_2.h0(g5.g_2.f0(charset)).toString();
                    } else {
                        charset = "UTF-8";
                    }

                    Log.d(tag, "OkHttp fallback result: code=" + code + ", bodyLen=" + responseText.length());
                    // Only a 2xx status with a non-empty body is loaded. Anything else, including
                    // a 2xx with an empty body, sends the connect message to errorSink.
                    if (200 <= code && code < 300 && responseText.length() > 0) {
                        // With a null WebView the body is dropped and no error is reported.
                        if (webView != null) {
                            // WebView methods must be called on the WebView's own thread, so the
                            // HTML is posted as a kind 1 task instead of being loaded from this
                            // worker thread.
                            webView.post(new WebViewTask(webView, responseText, charset));
                        }
                    } else {
                        webViewEventLogger.invoke("Unable to connect. Please try again later.");
                    }
                } catch (Exception e) {
                    // Every exception is logged and reported as a network message; nothing is
                    // rethrown from the worker thread.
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
            case 2: {
                v0_2 pigeonInstance = (v0_2) this.extra;
                WebView view = (WebView) this.target;
                ClientCertRequest certRequest = (ClientCertRequest) this.payload;
                i4.i_2 pigeonApi = pigeonInstance.a;
                n0_2 reply = new n0_2(11);
                f3.e registrar = pigeonApi.a;

                // The callback is sent only if the instance manager knows pigeonInstance.
                // Otherwise a "missing-instance-error" is passed to c_2.u and nothing goes over
                // the channel.
                if (!((i4.c_2) registrar.f).d(pigeonInstance)) {
                    androidx.datastore.preferences.protobuf.c_2.u(new i4.a_2(
                        "missing-instance-error",
                        "Callback to `WebViewClient.onReceivedClientCertRequest` failed because native instance was not in the instance manager.",
                        ""
                    ));
                } else {
                    a4.g_2 binaryMessenger = (a4.g_2) registrar.h;
                    a4.m_2 codec = registrar.a();
                    new a4.d_2(
                        binaryMessenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedClientCertRequest",
                        codec,
                        0
                    ).A(m4.h_2.Q(pigeonInstance, view, certRequest), new c0_2(16, reply));
                }
                return;
            }
            case 3: {
                v0_2 pigeonInstance = (v0_2) this.extra;
                WebView view = (WebView) this.target;
                WebResourceRequest resourceRequest = (WebResourceRequest) this.payload;
                i4.i_2 pigeonApi = pigeonInstance.a;
                n0_2 reply = new n0_2(11);
                f3.e registrar = pigeonApi.a;

                // Same instance-manager check as for the certificate callback, here for
                // requestLoading.
                if (!((i4.c_2) registrar.f).d(pigeonInstance)) {
                    androidx.datastore.preferences.protobuf.c_2.u(new i4.a_2(
                        "missing-instance-error",
                        "Callback to `WebViewClient.requestLoading` failed because native instance was not in the instance manager.",
                        ""
                    ));
                } else {
                    a4.g_2 binaryMessenger = (a4.g_2) registrar.h;
                    a4.m_2 codec = registrar.a();
                    new a4.d_2(
                        binaryMessenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.requestLoading",
                        codec,
                        0
                    ).A(m4.h_2.Q(pigeonInstance, view, resourceRequest), new c0_2(17, reply));
                }
                return;
            }
            default: {
                o1.b_2 scheduler = (o1.b_2) this.extra;
                j1.i_2 transportContext = (j1.i_2) this.payload;
                String backendName = transportContext.a;
                j1.h_2 event = (j1.h_2) this.target;

                Logger logger = o1.b_2.f;
                try {
                    k1.e backend = scheduler.c.a(backendName);
                    // A backend name with no registration is logged as a warning and the event is
                    // dropped.
                    if (backend == null) {
                        String message = "Transport backend '" + backendName + "' is not registered";
                        logger.warning(message);
                        new IllegalArgumentException(message);
                    } else {
                        // The backend transforms the event first, so the scheduled task gets the
                        // transformed event, not the original.
                        j1.h_2 decoratedEvent = ((h1.c_2) backend).a(event);
                        scheduler.e.s(new o1.a_2(scheduler, transportContext, decoratedEvent, 0));
                    }
                } catch (Exception e) {
                    // Any exception is logged by message only and swallowed, so run never throws
                    // for kind 4.
                    logger.warning("Error scheduling event " + e.getMessage());
                }
                return;
            }
        }
    }
}
