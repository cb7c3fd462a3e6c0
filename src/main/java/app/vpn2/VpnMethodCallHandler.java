/*
 * Dispatches Flutter method channel calls for the main activity, with handlerId choosing one of
 * three groups. Group 0 opens a URL in an external viewer, group 1 attaches a logging
 * WebViewClient to the activity's WebView, and any other value handles VPN calls. getStatus,
 * getStats, confirmConnected and bypassPing answer at once from state on MainActivity and its
 * bound WireGuardVpnService. connect, disconnect, repairNetwork, updateEndpointPort and the two
 * bypass HTTP calls each launch a coroutine in a new Dispatchers.IO scope and hand it the
 * callback. Unknown method names get notImplemented.
 */
package app.vpn2;

import android.app.NotificationManager;
import android.util.Log;

import app.vpn.VpnActionCoroutine;
import app.vpn.VpnCoroutine;

import com.dravevik.dravevik_flutter.MainActivity;
import com.dravevik.dravevik_flutter.WireGuardVpnService;
import com.wireguard.android.backend.GoBackend;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import kotlin.Pair;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;

import kotlin.collections.MapsKt;

import app.rentator.NetworkMaintenanceTask;

import backend.GoBackendHolder;

/**
 * VpnMethodCallHandler
 *
 * Handles method channel calls; handlerId selects the URL, WebView interception or VPN group of calls.
 */
public final class VpnMethodCallHandler implements MethodCallHandler {
    /**
     * Fixed at construction; every value other than 0 and 1 selects the VPN group.
     */
    public final int handlerId;
    /**
     * vpnService on this activity is set and cleared by VpnServiceConnection and read here by
     * getStats and confirmConnected.
     */
    public final MainActivity activity;

    public VpnMethodCallHandler(MainActivity activity, int handlerId) {
        this.handlerId = handlerId;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result callback) {
        switch (handlerId) {
            case 0:
                handleOpenUrl(call, callback);
                break;
            case 1:
                handleSetupInterception(call, callback);
                break;
            default:
                handleVpnCalls(call, callback);
                break;
        }
    }

    private void handleOpenUrl(MethodCall call, MethodChannel.Result callback) {
        // Only openUrl is served, and call.arguments must be the URL string itself, not a map, or
        // the cast throws.
        if (call.method.equals("openUrl")) {
            String url = (String) call.arguments;
            android.content.Intent intent = new android.content.Intent(
                android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse(url)
            );
            // If no installed app can handle the URI, startActivity throws
            // ActivityNotFoundException and success(null) is not reached.
            activity.startActivity(intent);
            callback.success(null);
        } else {
            callback.notImplemented();
        }
    }

    private void handleSetupInterception(MethodCall call, MethodChannel.Result callback) {
        if (call.method.equals("setupInterception")) {
            // Stays false unless a WebView was found and the new client installed, so Flutter
            // learns whether interception is in place.
            boolean intercepted = false;
            try {
                android.webkit.WebView webView = null;

                try {
                    // The content view is searched first. The window's decor view, which contains
                    // it, is the wider fallback when nothing is found there.
                    android.view.View parent = activity.findViewById(android.R.id.content);
                    if (parent != null) {
                        webView = MainActivity.findWebView(parent);
                    }
                    if (webView == null) {
                        parent = activity.getWindow().getDecorView();
                        webView = MainActivity.findWebView(parent);
                    }
                } catch (Exception e) {
                    Log.e(activity.logTag, "Error finding WebView", e);
                }

                if (webView != null) {
                    // Levels 0, 1 and 2 make the three loggers write page-started, page-finished
                    // and error lines respectively.
                    FallbackWebViewClient interceptClient = new FallbackWebViewClient(
                        new WebViewLogger(activity, 0),
                        new WebViewLogger(activity, 1),
                        new WebViewLogger(activity, 2)
                    );

                    // The WebView's current user agent string is copied onto the new client before
                    // that client is installed.
                    String ua = webView.getSettings().getUserAgentString();
                    interceptClient.userAgent = ua;

                    // setWebViewClient replaces whatever client the WebView had before.
                    webView.setWebViewClient(interceptClient);
                    Log.d(activity.logTag, "WebView interception setup successful");
                    intercepted = true;
                } else {
                    Log.w(activity.logTag, "WebView not found for interception");
                }
            } catch (Exception e) {
                Log.e(activity.logTag, "Failed to setup WebView interception", e);
            }
            // Replies success even when setup failed, with false, so this call does not end in a
            // channel error.
            callback.success(intercepted);
        } else {
            callback.notImplemented();
        }
    }

    private void handleVpnCalls(MethodCall call, MethodChannel.Result callback) {
        String method = call.method;
        Object arguments = call.arguments;

        switch (method) {
            case "connect": {
                // arguments must be a map; a missing config entry passes null to
                // StartVpnContinuation.
                Map<String, String> argMap = (Map<String, String>) arguments;
                String config = argMap.get("config");
                // A new IO scope is made per call, and neither it nor the returned Job is kept, so
                // nothing here can cancel the work. The reply is left to the launched coroutine.
                CoroutineScope scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getIO());
                BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new StartVpnContinuation(activity, config, callback, null));
                break;
            }
            case "disconnect": {
                CoroutineScope scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getIO());
                // No reply is sent here; the callback goes to VpnActionCoroutine.
                BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new VpnActionCoroutine(activity, callback, null, 2));
                break;
            }
            case "getStatus": {
                // Reads only activity.vpnRunning; the service's tunnel state is not consulted.
                String status = activity.vpnRunning ? "connected" : "disconnected";
                String statusStr;
                statusStr = status;
                callback.success(statusStr);
                break;
            }
            case "getStats": {
                Map<String, Object> stats;
                WireGuardVpnService service = activity.vpnService;
                if (service != null) {
                    int tunnelHandle = service.tunnelHandle;
                    // Stats are refreshed only for a non-negative handle with tunnelActive set;
                    // otherwise the values already stored on the service are reported.
                    if (tunnelHandle >= 0 && service.tunnelActive) {
                        // Reads the tunnel's current config through GoBackend's private wgGetConfig
                        try {
                            Method getConfig = GoBackend.class.getDeclaredMethod("wgGetConfig", int.class);
                            // setAccessible(true) lets reflection call the non-public method. A
                            // missing method or denied access lands in the catch below.
                            getConfig.setAccessible(true);
                            String config = (String) getConfig.invoke(GoBackendHolder.goBackend, tunnelHandle);
                            // The returned config text is parsed for the rx_bytes and tx_bytes
                            // counters and the handshake time. The results are stored on the
                            // service, which is what lets a failed refresh fall back to them.
                            service.rxBytes = WireGuardVpnService.parseStatValue(config, "rx_bytes");
                            service.txBytes = WireGuardVpnService.parseStatValue(config, "tx_bytes");
                            service.lastHandshakeTime = WireGuardVpnService.parseHandshakeTime(config);
                        } catch (Exception e) {
                            // The last known stats are reported instead
                        }
                    }
                    Long rxBytes = service.rxBytes;
                    Long txBytes = service.txBytes;
                    Long handshakeTime = service.lastHandshakeTime;
                    int port = service.port;
                    // The port is widened to long so all four values share one numeric type; e.g.
                    // port 443 is sent as 443L.
                    stats = MapsKt.mapOf(
                        new Pair("bytesIn", rxBytes),
                        new Pair("bytesOut", txBytes),
                        new Pair("latestHandshakeEpochSeconds", handshakeTime),
                        new Pair("endpointPort", (long) port)
                    );
                } else {
                    // With no bound service all four keys are still present, each with 0, so
                    // Flutter always receives the same keys.
                    stats = MapsKt.mapOf(
                        new Pair("bytesIn", 0L),
                        new Pair("bytesOut", 0L),
                        new Pair("latestHandshakeEpochSeconds", 0L),
                        new Pair("endpointPort", 0L)
                    );
                }
                callback.success(stats);
                break;
            }
            case "confirmConnected": {
                // Only with a bound service and an active tunnel is the notification under ID 1
                // re-posted with the variant from buildNotification(false); the call replies true
                // either way.
                if (activity.vpnService != null && activity.vpnService.tunnelActive) {
                    // "notification" is the string value of Context.NOTIFICATION_SERVICE.
                    Object nmObj = activity.vpnService.getSystemService("notification");
                    NotificationManager nm = (NotificationManager) nmObj;
                    android.app.Notification connectedNotification = activity.vpnService.buildNotification(false);
                    nm.notify(1, connectedNotification);
                }
                callback.success(true);
                break;
            }
            case "bypassPing": {
                // Replies true without any network check.
                callback.success(true);
                break;
            }
            case "repairNetwork": {
                CoroutineScope scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getIO());
                // No reply is sent here; the callback is handed to NetworkMaintenanceTask.
                BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new NetworkMaintenanceTask(1, callback, activity, null));
                break;
            }
            case "updateEndpointPort": {
                Map<String, Object> argMap = (Map<String, Object>) arguments;
                // port may arrive as any Number and is narrowed with intValue. A missing port
                // entry makes intValue throw NullPointerException before anything is launched.
                int newPort = ((Number) argMap.get("port")).intValue();
                CoroutineScope scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getIO());
                BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new VpnCoroutine(activity, newPort, callback, null));
                break;
            }
            case "bypassHttpGet": {
                Map<String, Object> argMap = (Map<String, Object>) arguments;
                String url = (String) argMap.get("url");
                Object headersArg = argMap.get("headers");
                // A headers value that is absent or not a map is treated as no headers.
                Map<?, ?> headers = headersArg instanceof Map ? (Map<?, ?>) headersArg : null;
                Map<String, String> headersMap;
                if (headers != null) {
                    // The first pass casts each key to String and keeps values as they are, and
                    // the second also casts each value to String. A non-String key or value throws
                    // ClassCastException out of onMethodCall. mapCapacity sizes each map for the
                    // entry count, so {"Accept": "text/html"} becomes a one-entry LinkedHashMap in
                    // the original order.
                    Map<String, Object> resultMap = new LinkedHashMap(MapsKt.mapCapacity(headers.size()));
                    for (Map.Entry<?, ?> entry : headers.entrySet()) {
                        String key = (String) entry.getKey();
                        resultMap.put(key, entry.getValue());
                    }
                    headersMap = new LinkedHashMap(MapsKt.mapCapacity(resultMap.size()));
                    for (Map.Entry<?, ?> entry : resultMap.entrySet()) {
                        String key = (String) entry.getKey();
                        String value = (String) entry.getValue();
                        headersMap.put(key, value);
                    }
                } else {
                    // An empty map rather than null, so httpGet always receives a map.
                    headersMap = MapsKt.emptyMap();
                }
                CoroutineScope scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getIO());
                // The continuation starts with a null completion. launch supplies the real one,
                // and the scope, through create before the body runs.
                BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (Function2) new BypassHttpGetContinuation(activity, url, headersMap, callback, null));
                break;
            }
            case "bypassHttpPost": {
                Map<String, Object> argMap = (Map<String, Object>) arguments;
                String url = (String) argMap.get("url");
                // A missing body entry gives null, which is passed on unchanged.
                String body = (String) argMap.get("body");
                Object headersArg = argMap.get("headers");
                Map<?, ?> headers = headersArg instanceof Map ? (Map<?, ?>) headersArg : null;
                Map<String, String> headersMap;
                if (headers != null) {
                    // Same two-pass header copy as bypassHttpGet, with the same ClassCastException
                    // on non-String keys or values.
                    Map<String, Object> resultMap = new LinkedHashMap(MapsKt.mapCapacity(headers.size()));
                    for (Map.Entry<?, ?> entry : headers.entrySet()) {
                        String key = (String) entry.getKey();
                        resultMap.put(key, entry.getValue());
                    }
                    headersMap = new LinkedHashMap(MapsKt.mapCapacity(resultMap.size()));
                    for (Map.Entry<?, ?> entry : resultMap.entrySet()) {
                        String key = (String) entry.getKey();
                        String value = (String) entry.getValue();
                        headersMap.put(key, value);
                    }
                } else {
                    headersMap = MapsKt.emptyMap();
                }
                CoroutineScope scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getIO());
                BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (Function2) new BypassHttpPostContinuation(activity, url, body, headersMap, callback, null));
                break;
            }
            default:
                // Any other method name is answered with notImplemented.
                callback.notImplemented();
                break;
        }
    }
}
