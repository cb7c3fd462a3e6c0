/*
 * Answers Flutter method calls for one of three channels picked by kind: kind 0 opens URLs, kind 1
 * installs a logging WebView client, and any other kind runs the VPN commands. Each call reads its
 * method name from call.f and its argument from call.g. Every branch either answers result itself,
 * through d with a value or b for an unmatched name, or passes result to a coroutine and returns
 * at once. The VPN branches read and change shared state on the activity and its bound
 * WireGuardVpnService, chiefly vpnRequested, tunnelActive and tunnelHandle, so status answers
 * reflect whatever the other commands last left there.
 */
package app.rentator;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.dravevik.dravevik_flutter.MainActivity;
import com.dravevik.dravevik_flutter.WireGuardVpnService;
import com.wireguard.android.backend.GoBackend;

import app.vpn.tunnel.TunnelCoroutine;
import app.vpn.tunnel.VpnControlCoroutine;

import startup.StartVpnCoroutine;

import h5.a0_2;
import h5.u_2;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import t2.e0;

import backend.BackendHolder;

import tasks.ExitCleanup;

public final class VpnMethodHandler implements a4.o_2 {
    /**
     * Selects the branch in d: 0 and 1 are the special channels, and every other value selects the
     * VPN command switch.
     */
    public final int kind;
    public final MainActivity activity;

    public VpnMethodHandler(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final void d(e0 call, a4.n_2 result) {
        Map valueMap;
        // connected starts true and is only cleared by getStatus. flag starts false and is set by
        // setupInterception on success and by getTunnelDetails when the service is alive.
        boolean connected = true;
        boolean flag = false;
        switch (this.kind) {
            case 0:
                int openUrlMarker = MainActivity.classMarker;
                if (((String) call.f).equals("openUrl")) {
                    Object urlArg = call.g;
                    String url = (String) urlArg;
                    MainActivity mainActivity = this.activity;
                    // The URL string goes straight to Uri.parse and an ACTION_VIEW intent, so the
                    // system picks the app that handles it. The answer is sent with a null value
                    // after the activity is started.
                    mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                    result.d(null);
                } else {
                    result.b();
                }
                break;
            case 1:
                int interceptionMarker = MainActivity.classMarker;
                if (((String) call.f).equals("setupInterception")) {
                    String tag = this.activity.tag;
                    try {
                        // A missing value here is reported as a setup failure by the catch below
                        Objects.requireNonNull(this.activity.f.b);
                        WebView webView = null;
                        try {
                            // The content view is searched first, and the whole decor view only
                            // when that finds no WebView. A lookup exception is logged and leaves
                            // webView null, so the call answers false instead of failing.
                            View contentView = this.activity.findViewById(android.R.id.content);
                            if (contentView != null) {
                                webView = MainActivity.findWebView(contentView);
                            }
                            if (webView == null) {
                                View decorView = this.activity.getWindow().getDecorView();
                                webView = MainActivity.findWebView(decorView);
                            }
                        } catch (Exception e) {
                            Log.e(tag, "Error finding WebView", e);
                        }
                        if (webView != null) {
                            MainActivity hostActivity = this.activity;
                            // Loggers of kinds 0, 1 and 2, which log page start, page finish and
                            // error text, are handed to the client in that order.
                            FallbackWebViewClient fallbackWebViewClient = new FallbackWebViewClient(new WebViewEventLogger(hostActivity, 0), new WebViewEventLogger(hostActivity, 1), new WebViewEventLogger(hostActivity, 2));
                            // The current user agent is read before the client is replaced and is
                            // stored on the new client.
                            String userAgentString = webView.getSettings().getUserAgentString();
                            fallbackWebViewClient.userAgent = userAgentString;
                            webView.setWebViewClient(fallbackWebViewClient);
                            Log.d(tag, "WebView interception setup successful");
                            flag = true;
                        } else {
                            Log.w(tag, "WebView not found for interception");
                        }
                    } catch (Exception ex) {
                        Log.e(tag, "Failed to setup WebView interception", ex);
                    }
                    // The answer is true only when the client was installed; a missing WebView or
                    // any exception gives false.
                    result.d(Boolean.valueOf(flag));
                } else {
                    result.b();
                }
                break;
            default:
                int channelMarker = MainActivity.classMarker;
                Object arguments = call.g;
                String method = (String) call.f;
                // The hash only narrows the search. Each case still compares the full name, and a
                // hash match with a different name breaks out to the b answer at the end.
                switch (method.hashCode()) {
                    case -1822294241:
                        if (method.equals("updateEndpointPort")) {
                            Object portArg = ((Map) arguments).get("port");
                            // Any Number is accepted, so an Integer or a Long from Flutter both
                            // work, and for example 40000 stays 40000. intValue keeps only the low
                            // 32 bits, and a missing port throws NullPointerException.
                            int port = ((Number) portArg).intValue();
                            o5.e dispatcher = a0_2.a;
                            // The port, result and activity go to TunnelCoroutine, which is
                            // launched in a new scope. No answer is sent here.
                            u_2.g(u_2.a(o5.d_2.g), null, new TunnelCoroutine(port, result, this.activity, null), 3);
                            return;
                        }
                        break;
                    case -1758447706:
                        if (method.equals("bypassHttpGet")) {
                            Map params = (Map) arguments;
                            Object urlValue = params.get("url");
                            String targetUrl = (String) urlValue;
                            Object headersArg = params.get("headers");
                            // Anything other than a Map, including a missing entry, is treated as
                            // no headers.
                            Map headers = headersArg instanceof Map ? (Map) headersArg : null;
                            if (headers != null) {
                                LinkedHashMap stringKeyed = new LinkedHashMap(m4.r.C(headers.size()));
                                Iterator it = headers.entrySet().iterator();
                                while (it.hasNext()) {
                                    Map.Entry entry = (Map.Entry) it.next();
                                    Object key = entry.getKey();
                                    stringKeyed.put((String) key, entry.getValue());
                                }
                                valueMap = new LinkedHashMap(m4.r.C(stringKeyed.size()));
                                for (Map.Entry keyedEntry : (Set<Map.Entry>) stringKeyed.entrySet()) {
                                    Object headerName = keyedEntry.getKey();
                                    Object headerValue = keyedEntry.getValue();
                                    valueMap.put(headerName, (String) headerValue);
                                }
                            } else {
                                // With no headers, m4.p_2.e is passed in place of a copied map.
                                valueMap = m4.p_2.e;
                            }
                            o5.e dispatcher = a0_2.a;
                            u_2.g(u_2.a(o5.d_2.g), null, new BypassGetCoroutine(this.activity, targetUrl, valueMap, result, null), 3);
                            return;
                        }
                        break;
                    case -779258599:
                        if (method.equals("cleanupStaleNetwork")) {
                            o5.e dispatcher = a0_2.a;
                            // cleanupStaleNetwork and repairNetwork both start
                            // NetworkMaintenanceTask. Its create always builds kind 1, so both
                            // names run the same reporting steps and answer through
                            // BooleanResultContinuation.
                            u_2.g(u_2.a(o5.d_2.g), null, new NetworkMaintenanceTask(0, result, this.activity, null), 3);
                            return;
                        }
                        break;
                    case -691885599:
                        if (method.equals("repairNetwork")) {
                            o5.e dispatcher = a0_2.a;
                            u_2.g(u_2.a(o5.d_2.g), null, new NetworkMaintenanceTask(1, result, this.activity, null), 3);
                            return;
                        }
                        break;
                    case -521294214:
                        if (method.equals("bypassPing")) {
                            // Answers true at once without any network request.
                            result.d(Boolean.TRUE);
                            return;
                        }
                        break;
                    case 351454249:
                        if (method.equals("confirmConnected")) {
                            WireGuardVpnService service = this.activity.service;
                            // The notification with id 1 is rebuilt with buildNotification(false)
                            // only while the tunnel is active. The call answers true in every
                            // case.
                            if (service != null && service.tunnelActive) {
                                Object systemService = service.getSystemService("notification");
                                ((NotificationManager) systemService).notify(1, service.buildNotification(false));
                            }
                            result.d(Boolean.TRUE);
                            return;
                        }
                        break;
                    case 530405532:
                        if (method.equals("disconnect")) {
                            o5.e dispatcher = a0_2.a;
                            u_2.g(u_2.a(o5.d_2.g), null, new VpnControlCoroutine(this.activity, result, null, 3), 3);
                            return;
                        }
                        break;
                    case 803533544:
                        if (method.equals("getStatus")) {
                            WireGuardVpnService service = this.activity.service;
                            // Connected needs all five checks: the request flag, a bound service,
                            // an active tunnel, a non-negative handle and a VPN transport on the
                            // network.
                            if (!this.activity.vpnRequested || service == null || !service.tunnelActive || service.tunnelHandle < 0 || !this.activity.isVpnTransport()) {
                                connected = false;
                            }
                            // A set flag without a working tunnel is cleared here, so later
                            // getStatus and getTunnelDetails calls also see vpnRequested false.
                            // For example, vpnRequested true, tunnelActive true and tunnelHandle
                            // -1 gives disconnected and clears the flag.
                            if (!connected && this.activity.vpnRequested) {
                                Log.w(this.activity.tag, "⚠️ getStatus: 플래그=true 지만 실제 VPN 네트워크/서비스 없음 — disconnected 로 강등");
                                this.activity.vpnRequested = false;
                            }
                            result.d(!connected ? "disconnected" : "connected");
                            return;
                        }
                        break;
                    case 951351530:
                        if (method.equals("connect")) {
                            // A missing config entry gives a null string, which is passed to
                            // StartVpnCoroutine as is.
                            Object configArg = ((Map) arguments).get("config");
                            String vpnConfig = (String) configArg;
                            Log.d(this.activity.tag, "🔍 startVpnWithPermission called");
                            o5.e dispatcher = a0_2.a;
                            u_2.g(u_2.a(o5.d_2.g), null, new StartVpnCoroutine(this.activity, vpnConfig, result, null), 3);
                            return;
                        }
                        break;
                    case 1322973776:
                        if (method.equals("bypassHttpPost")) {
                            Map params = (Map) arguments;
                            Object urlValue = params.get("url");
                            String targetUrl = (String) urlValue;
                            String body = (String) params.get("body");
                            Object headersArg = params.get("headers");
                            Map headers = headersArg instanceof Map ? (Map) headersArg : null;
                            if (headers != null) {
                                LinkedHashMap stringKeyed = new LinkedHashMap(m4.r.C(headers.size()));
                                Iterator it = headers.entrySet().iterator();
                                while (it.hasNext()) {
                                    Map.Entry entry = (Map.Entry) it.next();
                                    Object key = entry.getKey();
                                    stringKeyed.put((String) key, entry.getValue());
                                }
                                valueMap = new LinkedHashMap(m4.r.C(stringKeyed.size()));
                                for (Map.Entry keyedEntry : (Set<Map.Entry>) stringKeyed.entrySet()) {
                                    Object headerName = keyedEntry.getKey();
                                    Object headerValue = keyedEntry.getValue();
                                    valueMap.put(headerName, (String) headerValue);
                                }
                            } else {
                                valueMap = m4.p_2.e;
                            }
                            o5.e dispatcher = a0_2.a;
                            u_2.g(u_2.a(o5.d_2.g), null, new BypassPostCoroutine(this.activity, targetUrl, body, valueMap, result, null), 3);
                            return;
                        }
                        break;
                    case 1490219268:
                        if (method.equals("getTunnelDetails")) {
                            WireGuardVpnService service = this.activity.service;
                            // These are the same five checks as getStatus, but this branch never
                            // clears vpnRequested, so it can report isVpnConnected true beside
                            // connected false.
                            boolean transportConnected = this.activity.vpnRequested && service != null && service.tunnelActive && service.tunnelHandle >= 0 && this.activity.isVpnTransport();
                            l4.b_2 pair = new l4.b_2("connected", Boolean.valueOf(transportConnected));
                            l4.b_2 pair2 = new l4.b_2("isVpnConnected", Boolean.valueOf(this.activity.vpnRequested));
                            l4.b_2 pair3 = new l4.b_2("serviceBound", Boolean.valueOf(this.activity.serviceBound));
                            // serviceAlive drops the flag and transport checks and looks only at
                            // the service, its active state and its handle.
                            if (service != null && service.tunnelActive && service.tunnelHandle >= 0) {
                                flag = true;
                            }
                            valueMap = m4.r.D(pair, pair2, pair3, new l4.b_2("serviceAlive", Boolean.valueOf(flag)), new l4.b_2("vpnTransport", Boolean.valueOf(this.activity.isVpnTransport())));
                            result.d(valueMap);
                            return;
                        }
                        break;
                    case 1781758809:
                        if (method.equals("disconnectAndExit")) {
                            // hadSession must be read before vpnRequested is cleared below.
                            // Otherwise a requested session with no bound service would count as
                            // none.
                            boolean hadSession = this.activity.vpnRequested || this.activity.service != null;
                            WireGuardVpnService service = this.activity.service;
                            this.activity.vpnRequested = false;
                            if (hadSession) {
                                // Cleanup runs twice over: ExitCleanup runs on a new thread with
                                // the captured service, and an EXIT_CLEANUP intent goes to
                                // WireGuardVpnService. From API 26 the intent goes through
                                // b4.a_2.u instead of startService.
                                new Thread(new ExitCleanup(service, 2, this.activity)).start();
                                try {
                                    Intent intent = new Intent(this.activity, (Class<?>) WireGuardVpnService.class);
                                    intent.setAction("com.dravevik.dravevik_flutter.action.EXIT_CLEANUP");
                                    if (Build.VERSION.SDK_INT >= 26) {
                                        b4.a_2.u(this.activity, intent);
                                    } else {
                                        this.activity.startService(intent);
                                    }
                                } catch (Exception ex) {
                                    // A failure to start the service is only logged, and the call
                                    // still answers with hadSession. When nothing was running, no
                                    // cleanup happens and the answer is false.
                                    Log.e(this.activity.tag, "Exit cleanup service start failed", ex);
                                }
                            }
                            result.d(Boolean.valueOf(hadSession));
                            return;
                        }
                        break;
                    case 1965583081:
                        if (method.equals("getStats")) {
                            WireGuardVpnService service = this.activity.service;
                            if (service != null) {
                                int handle = service.tunnelHandle;
                                if (handle >= 0 && service.tunnelActive) {
                                    try {
                                        // wgGetConfig is looked up on GoBackend by reflection and
                                        // made accessible, then called on BackendHolder.instance
                                        // with the handle. The returned text supplies rx_bytes,
                                        // tx_bytes and the last handshake time.
                                        Method declaredMethod = GoBackend.class.getDeclaredMethod("wgGetConfig", Integer.TYPE);
                                        declaredMethod.setAccessible(true);
                                        Object configResult = declaredMethod.invoke(BackendHolder.instance, Integer.valueOf(handle));
                                        String wgConfig = (String) configResult;
                                        service.rxBytes = WireGuardVpnService.parseConfigLong(wgConfig, "rx_bytes");
                                        service.txBytes = WireGuardVpnService.parseConfigLong(wgConfig, "tx_bytes");
                                        service.lastHandshakeTime = WireGuardVpnService.parseLastHandshakeTime(wgConfig);
                                    } catch (Exception unused) {
                                    }
                                }
                                // The counters are stored on the service, so when the refresh is
                                // skipped or throws, the last stored values are reported.
                                // endpointPort comes from localPort, boxed as Long.
                                valueMap = m4.r.D(new l4.b_2("bytesIn", service.rxBytes), new l4.b_2("bytesOut", service.txBytes), new l4.b_2("latestHandshakeEpochSeconds", service.lastHandshakeTime), new l4.b_2("endpointPort", Long.valueOf(service.localPort)));
                            } else {
                                // With no service, all four fields are 0 as Long, so the map keeps
                                // the same keys.
                                Long zero = 0L;
                                valueMap = m4.r.D(new l4.b_2("bytesIn", zero), new l4.b_2("bytesOut", zero), new l4.b_2("latestHandshakeEpochSeconds", zero), new l4.b_2("endpointPort", zero));
                            }
                            result.d(valueMap);
                            return;
                        }
                        break;
                }
                // Reached by an unknown name or a hash match with a different name; the answer
                // goes through b.
                result.b();
                break;
        }
    }
}
