/*
 * Exercises the bypass HTTP calls, network repair, the browser opener and the WebView fallback
 * client against a loopback HTTP server. The server is started before each test and stopped after
 * it. It records each request as one line and answers by path, so a test can check both what was
 * sent and what the Dart side got back. WebView messages are read back from the activity's log.
 */
package com.dravevik.dravevik_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import app.rentator.WebViewTask;
import app.vpn2.FallbackWebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;

/** The bypass, repair, browser and web view jobs, through MainActivity's registered channels. */
@RunWith(RobolectricTestRunner.class)
public class OtherJobsTest {
    private Host host;
    private HttpServer server;
    /**
     * One entry per request: method, Content-Type, X-Test and body, joined with spaces. An absent
     * header appears as null, so a bodiless GET carrying X-Test sent reads GET null sent followed
     * by a space.
     */
    private final List<String> requests = new ArrayList<>();

    @Before
    public void start() throws Exception {
        host = Host.start();
        // Port 0 lets the system pick a free loopback port, which url reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " " + exchange.getRequestHeaders().getFirst("X-Test") + " " + new String(body, StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            // /empty and /unchanged get no body. Any other path gets two HTML lines naming it, so
            // /page yields <p>/page</p>, a newline, <p>two</p> and a newline.
            byte[] reply = path.equals("/empty") || path.equals("/unchanged") ? new byte[0] : ("<p>" + path + "</p>\n<p>two</p>\n").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=ISO-8859-1");
            // A length of -1 tells HttpServer that no body follows. /missing answers 404,
            // /unchanged answers 304 and every other path answers 200, all declaring ISO-8859-1.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : path.equals("/unchanged") ? 304 : 200, reply.length == 0 ? -1 : reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Keeps only the page and error lines logged under the activity's tag, which are the messages
     * the fallback client shows, in the order they were logged.
     */
    private List<String> userMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(host.activity.logTag)) {
            if (item.msg.startsWith("WebView page ") || item.msg.startsWith("WebView error: ")) {
                messages.add(item.msg);
            }
        }
        return messages;
    }

    /**
     * A minimal GET request where only the URL and the main-frame flag vary.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Error code -2 is WebViewClient.ERROR_HOST_LOOKUP, the code a failed name lookup reports.
     */
    private static final WebResourceError HOST_LOOKUP = new WebResourceError() {
        public int getErrorCode() { return -2; }
        public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };

    @Test
    public void bypassHttpGetAnswersStatusAndJoinedBody() throws Exception {
        Map<String, Object> args = new LinkedHashMap<>();
        args.put("url", url("/page"));
        args.put("headers", Collections.singletonMap("X-Test", "sent"));
        // The two body lines come back joined without their newlines, and bypassedVpn is true.
        assertEquals("success {statusCode=200, body=<p>/page</p><p>two</p>, bypassedVpn=true}", host.call("vpn", "bypassHttpGet", args));
        // The GET sends no Content-Type and an empty body, but the X-Test header from the
        // arguments arrives.
        assertEquals("GET null sent ", requests.get(0));
        // A 404 is still a success reply, carrying the body the server sent.
        assertEquals("success {statusCode=404, body=<p>/missing</p><p>two</p>, bypassedVpn=true}",
                host.call("vpn", "bypassHttpGet", Collections.singletonMap("url", url("/missing"))));
        // A non-2xx answer without a body has no error stream.
        assertEquals("success {statusCode=304, body=, bypassedVpn=true}",
                host.call("vpn", "bypassHttpGet", Collections.singletonMap("url", url("/unchanged"))));
        // The last call got exactly one reply.
        assertEquals(1, host.replies.size());
    }

    @Test
    public void bypassHttpPostSendsItsBodyAndContentType() throws Exception {
        Map<String, Object> args = new LinkedHashMap<>();
        args.put("url", url("/post"));
        args.put("body", "{\"ü\":1}");
        assertEquals("success {statusCode=200, body=<p>/post</p><p>two</p>, bypassedVpn=true}", host.call("vpn", "bypassHttpPost", args));
        // With a body and no headers, the request defaults to JSON in UTF-8, and the non-ASCII
        // character arrives intact.
        assertEquals("POST application/json; charset=UTF-8 null {\"ü\":1}", requests.get(0));

        // A lower-case content-type header replaces the default rather than adding to it.
        args.put("headers", Collections.singletonMap("content-type", "text/plain"));
        host.call("vpn", "bypassHttpPost", args);
        assertEquals("POST text/plain null {\"ü\":1}", requests.get(1));

        args.remove("body");
        args.remove("headers");
        host.call("vpn", "bypassHttpPost", args);
        // Without a body there is no JSON Content-Type and the recorded body is empty, which
        // leaves the line ending in a space.
        assertFalse(requests.get(2).contains("json"));
        assertTrue(requests.get(2).endsWith(" "));
        args.put("url", url("/unchanged"));
        assertEquals("success {statusCode=304, body=, bypassedVpn=true}", host.call("vpn", "bypassHttpPost", args));

        // Binding port 0 and closing the socket at once yields a port with no listener, so the
        // POST is refused and answers an HTTP_ERROR error.
        int closedPort;
        try (java.net.ServerSocket probe = new java.net.ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = probe.getLocalPort();
        }
        args.put("url", "http://127.0.0.1:" + closedPort + "/");
        assertTrue(host.call("vpn", "bypassHttpPost", args).startsWith("error HTTP_ERROR "));
    }

    @Test
    public void bypassPingAndRepairNetworkAnswer() throws Exception {
        assertEquals("success true", host.call("vpn", "bypassPing", null));
        assertEquals("success true", host.call("vpn", "repairNetwork", null));
        ShadowContextImpl context = Shadow.extract(host.activity.getBaseContext());
        // Swaps the connectivity service for a string, so repairNetwork cannot get a
        // ConnectivityManager and is expected to answer false.
        context.setSystemService(Context.CONNECTIVITY_SERVICE, "no connectivity manager");
        assertEquals("success false", host.call("vpn", "repairNetwork", null));
    }

    @Test
    public void openUrlStartsABrowser() throws Exception {
        // openUrl takes a bare string argument and replies null once a view intent has been
        // started.
        assertEquals("success null", host.call("browser", "openUrl", "https://example.org/"));
        Intent started = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/", started.getDataString());
    }

    @Test
    public void setupInterceptionInstallsTheFallbackClient() throws Exception {
        // Before any WebView sits in the activity's content, setupInterception answers false.
        assertEquals("success false", host.call("webview", "setupInterception", null));
        host.run("host showWebView");
        assertEquals("success true", host.call("webview", "setupInterception", null));
        FallbackWebViewClient client = (FallbackWebViewClient) shadowOf(host.webView).getWebViewClient();
        // The client carries the WebView's own user agent string.
        assertEquals(host.webView.getSettings().getUserAgentString(), client.userAgent);

        // Calling the client's callbacks directly logs one started message and one finished
        // message for the page.
        client.onPageStarted(host.webView, "https://portal.service.example/home", null);
        client.onPageFinished(host.webView, "https://portal.service.example/home");
        assertEquals(List.of("WebView page started: https://portal.service.example/home",
                "WebView page finished: https://portal.service.example/home"), userMessages());
    }

    @Test
    public void clientChoosesItsMessages() throws Exception {
        host.run("host showWebView");
        host.call("webview", "setupInterception", null);
        FallbackWebViewClient client = (FallbackWebViewClient) shadowOf(host.webView).getWebViewClient();
        // Five calls give four expected messages. 503 maps to unavailable, 525 to SSL failure and
        // other codes to a generic connect failure. The sub-frame 503 logs nothing, and a host
        // lookup error on the main frame asks the user to check the network.
        client.onReceivedHttpError(host.webView, request("https://other.example/", true), new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null));
        client.onReceivedHttpError(host.webView, request("https://other.example/", true), new WebResourceResponse("text/html", "utf-8", 525, "SSL", null, null));
        client.onReceivedHttpError(host.webView, request("https://other.example/", true), new WebResourceResponse("text/html", "utf-8", 500, "Error", null, null));
        client.onReceivedHttpError(host.webView, request("https://other.example/frame", false), new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null));
        client.onReceivedError(host.webView, request("https://other.example/", true), HOST_LOOKUP);
        assertEquals(List.of("WebView error: Server is temporarily unavailable. Please try again later.",
                "WebView error: Server SSL connection failed. Please try again later.",
                "WebView error: Unable to connect. Please try again later.",
                "WebView error: Unable to connect. Please check your network."), userMessages());
        // A sub-resource outside the portal address used in the other tests is not intercepted, so
        // the WebView loads it itself.
        assertNull(client.shouldInterceptRequest(host.webView, request("https://other.example/app.js", false)));
    }

    @Test
    public void clientFallsBackOncePerPage() throws Exception {
        host.run("host showWebView");
        host.call("webview", "setupInterception", null);
        FallbackWebViewClient client = (FallbackWebViewClient) shadowOf(host.webView).getWebViewClient();
        // The portal's name resolves to this machine, where nothing listens on 443.
        useHttpClient(client, client.httpClient.newBuilder().dns(name -> List.of(InetAddress.getByName("127.0.0.1"))).build());

        // A host lookup error on a portal main-frame page sets fallbackTriggered at once, but the
        // message arrives later, hence the polling below.
        client.onReceivedError(host.webView, request("https://portal.service.example/home", true), HOST_LOOKUP);
        assertTrue(client.fallbackTriggered);
        // Waits up to 10 seconds for the failed fetch to log its message.
        long deadline = System.currentTimeMillis() + 10_000;
        while (userMessages().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(List.of("WebView error: Unable to connect. Please check your network."), userMessages());
        // A second error on the same page adds exactly one more message.
        client.onReceivedError(host.webView, request("https://portal.service.example/home", true), HOST_LOOKUP);
        assertEquals(2, userMessages().size());
        // Starting another page clears fallbackTriggered for that page.
        client.onPageStarted(host.webView, "https://portal.service.example/next", null);
        assertFalse(client.fallbackTriggered);
    }

    /**
     * Replaces the client's public httpClient field by reflection, so a test can change how the
     * client connects.
     */
    private static void useHttpClient(FallbackWebViewClient client, OkHttpClient httpClient) throws Exception {
        Field field = FallbackWebViewClient.class.getField("httpClient");
        field.setAccessible(true);
        field.set(client, httpClient);
    }

    @Test
    public void clientFetchesPortalRequestsOverHttp2() throws Exception {
        host.run("host showWebView");
        host.call("webview", "setupInterception", null);
        FallbackWebViewClient client = (FallbackWebViewClient) shadowOf(host.webView).getWebViewClient();
        // The portal answers over HTTP/2, whose responses carry no reason phrase.
        useHttpClient(client, client.httpClient.newBuilder().addInterceptor(chain -> new Response.Builder()
                .request(chain.request()).protocol(Protocol.HTTP_2).code(200).message("").header("Content-Type", "text/html; charset=ISO-8859-1")
                .body(ResponseBody.create("<p>portal</p>", MediaType.get("text/html; charset=ISO-8859-1"))).build()).build());

        // The interceptor answers without any network, using HTTP/2, code 200 and an empty
        // message; the client must still build a full response from it.
        WebResourceResponse response = client.shouldInterceptRequest(host.webView, request("https://portal.service.example/home", true));
        assertEquals(200, response.getStatusCode());
        // The Content-Type text/html; charset=ISO-8859-1 is split into the MIME type text/html and
        // the encoding ISO-8859-1.
        assertEquals("text/html", response.getMimeType());
        assertEquals("ISO-8859-1", response.getEncoding());
        assertEquals("<p>portal</p>", new String(response.getData().readAllBytes(), StandardCharsets.ISO_8859_1));
    }

    @Test
    public void fallbackTaskLoadsTheFetchedPage() throws Exception {
        host.run("host showWebView");
        host.call("webview", "setupInterception", null);
        FallbackWebViewClient client = (FallbackWebViewClient) shadowOf(host.webView).getWebViewClient();
        // run is called on the test thread, and the idle that follows lets work posted to the main
        // looper, such as the page load, take place.
        new WebViewTask(client, url("/portal"), host.webView).run();
        shadowOf(Looper.getMainLooper()).idle();
        // The page is loaded with its newlines kept, unlike the bypass replies, and with the
        // charset taken from the Content-Type header.
        assertEquals("<p>/portal</p>\n<p>two</p>\n", shadowOf(host.webView).getLastLoadDataWithBaseURL().data);
        assertEquals("ISO-8859-1", shadowOf(host.webView).getLastLoadDataWithBaseURL().encoding);

        // An empty body loads nothing and logs the generic connect failure instead.
        new WebViewTask(client, url("/empty"), host.webView).run();
        assertEquals(List.of("WebView error: Unable to connect. Please try again later."), userMessages());
    }
}
