/*
 * Runs seven small coroutine bodies from one class, picked by classId, and one of them starts a
 * WireGuard tunnel for WireGuardVpnService. The tunnel start parses the config string into a map
 * and checks the required fields. It can start a local WebSocket or TCP proxy and point the
 * WireGuard endpoint at it on loopback. It then builds the VpnService interface with address, DNS,
 * routes and exclusions, hands the detached descriptor to the Go backend and moves the service to
 * the foreground. The other bodies compare versions, remove preferences, disconnect the VPN from
 * MainActivity, reply over a Flutter MethodChannel, or launch the VPN permission intent. In every
 * case invoke calls create to get a fresh instance carrying the same classId, first and captured,
 * then runs invokeSuspend on it with Unit.
 */
package app.vpn.tunnel;

import android.app.Notification;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import app.bridge.GoBackendBridge;
import app.foreground.ForegroundCompat;
import app.preferences.MutablePrefs;
import app.preferences.PrefKey;
import app.routes.RouteCompat;
import app.sharedprefs.SharedPrefsHolder;
import app.rentator.DnsSelection;
import app.rentator.ProxySession;
import app.rentator.WsTunnel;
import app.vpn.log.DebugLog;

import com.dravevik.dravevik_flutter.MainActivity;
import com.dravevik.dravevik_flutter.WireGuardVpnService;
import com.wireguard.android.backend.GoBackend;

import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.Boxing;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;

/**
 * One class stands in for seven two-argument suspend lambdas. classId picks the body, and the
 * meaning of first and captured depends on that id: for example a config String and a
 * WireGuardVpnService for the tunnel start, or a MainActivity and a MethodChannel.Result for
 * disconnect.
 */
public final class VpnControlCoroutine extends SuspendLambda implements Function2 {
    /**
     * Values 0 to 5 pick a specific body in invoke, create and invokeSuspend, and any other value
     * runs startVpn. create rebuilds that default case with id 6, so a start instance made with a
     * different id becomes 6 on its first run.
     */
    public final int classId;
    /**
     * For cases 0 and 2 this holds the lambda argument, which create sets after construction, so
     * the field cannot be final. For the other cases it holds an outer object passed to the
     * four-argument constructor.
     */
    public Object first;
    /**
     * Fixed outer value read by the body. Its type changes with classId: StoreState, String, List,
     * MethodChannel.Result, Ref.IntRef, Intent or WireGuardVpnService.
     */
    public final Object captured;

    /**
     * Used when both outer values are known up front, as create does for cases 1 and 3 to 6.
     */
    public VpnControlCoroutine(Object first, Object captured, Continuation continuation, int classId) {
        super(2, continuation);
        this.classId = classId;
        this.first = first;
        this.captured = captured;
    }

    /**
     * Leaves first null. create fills it with the lambda argument straight afterwards for cases 0
     * and 2.
     */
    public VpnControlCoroutine(Object captured, Continuation continuation, int classId) {
        super(2, continuation);
        this.classId = classId;
        this.captured = captured;
    }

    /**
     * Returns a boxed Boolean that is true only after the backend handle is non-negative, the
     * service is in the foreground and the stats poller has started. Every path that returns false
     * calls stopSelf first, and most record a reason through setLastError.
     */
    private final Object startVpn(Object result) {
        // The suspended marker is fetched but not used. There are no suspension points here, so
        // the whole start runs in a single call.
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // A failed resume result is rethrown before any work starts.
        ResultKt.throwOnFailure(result);
        String config = (String) this.first;
        DebugLog.log("🔍 startVpn called, config length: " + config.length());
        // Start time used for the total elapsed figure logged on success and in the outer catch.
        long currentTimeMillis = System.currentTimeMillis();
        WireGuardVpnService wireGuardVpnService = (WireGuardVpnService) this.captured;
        // Clearing the error first means any message read after a failure belongs to this attempt
        // and not to an earlier one.
        WireGuardVpnService.setLastError(wireGuardVpnService, null);
        // Any one of the four signs of a previous session triggers teardown. Without it, the old
        // proxies or backend handle would still be running while the new ones start.
        if (WireGuardVpnService.isTunnelActive(wireGuardVpnService) || wireGuardVpnService.tunnelHandle >= 0 || wireGuardVpnService.tcpProxy != null || wireGuardVpnService.wsProxy != null) {
            Log.d("DraveVik-WireGuard", "Previous tunnel still active — cleaning up before new connect");
            wireGuardVpnService.teardownTunnel();
        }
        try {
            DebugLog.log("=== RECEIVED CONFIG FROM DART ===");
            // The raw config carries the client private key, so only a placeholder is logged
            DebugLog.log("<config redacted>");
            DebugLog.log("================================");
            long parseStart = System.currentTimeMillis();
            // The map is keyed by the names read below, such as serverHost, dns, useTcp, wsPath,
            // excludedIPs and allowedIPs.
            LinkedHashMap configMap = WireGuardVpnService.parseWireGuardConfig(wireGuardVpnService, config);
            DebugLog.log("[TIMING] Config parse: " + (System.currentTimeMillis() - parseStart) + "ms");
            WireGuardVpnService.setCurrentConfig(wireGuardVpnService, configMap);
            String serverHost = (String) configMap.get("serverHost");
            // A missing host becomes an empty string, so the isBlank check at validation rejects
            // it instead of failing on null.
            wireGuardVpnService.endpointHost = serverHost == null ? "" : serverHost;
            String serverPortValue = (String) configMap.get("serverPort");
            Integer serverPort;
            // A missing or non-numeric port becomes 0, which fails the localPort > 0 check. For
            // example, "51820" gives 51820 and "abc" gives 0.
            if (serverPortValue != null && (serverPort = StringsKt.toIntOrNull(serverPortValue)) != null) {
                wireGuardVpnService.localPort = serverPort;
            } else {
                wireGuardVpnService.localPort = 0;
            }
            String serverPublicKey = (String) configMap.get("serverPublicKey");
            // From here the service fields hold config values under their own names. configName
            // holds serverPublicKey, statusMessage holds clientPrivateKey and statusText holds
            // clientIp, and validation reads them back from these fields.
            WireGuardVpnService.setConfigName(wireGuardVpnService, serverPublicKey == null ? "" : serverPublicKey);
            String clientPrivateKey = (String) configMap.get("clientPrivateKey");
            WireGuardVpnService.setStatusMessage(wireGuardVpnService, clientPrivateKey == null ? "" : clientPrivateKey);
            String clientIp = (String) configMap.get("clientIp");
            WireGuardVpnService.setStatusText(wireGuardVpnService, clientIp == null ? "" : clientIp);
            List dnsServers;
            String dnsValue = (String) configMap.get("dns");
            if (dnsValue != null) {
                List<String> dnsParts = StringsKt.split(dnsValue, new String[]{","}, false, 0);
                ArrayList<String> trimmedDns = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(dnsParts, 10));
                for (String part : dnsParts) {
                    trimmedDns.add(StringsKt.trim((CharSequence) part).toString());
                }
                ArrayList<String> nonEmptyDns = new ArrayList<>();
                for (String entry : trimmedDns) {
                    if (entry.length() > 0) {
                        nonEmptyDns.add(entry);
                    }
                }
                dnsServers = nonEmptyDns;
            } else {
                dnsServers = null;
            }
            // One shared empty list stands in for every missing list key below.
            List emptyList = CollectionsKt.emptyList();
            if (dnsServers == null) {
                dnsServers = emptyList;
            }
            // Only a blank flag is logged for the public key, and the private key is not logged at
            // all.
            DebugLog.log("Parsed: host=" + WireGuardVpnService.getEndpointHost(wireGuardVpnService) + " port=" + wireGuardVpnService.localPort + " pubkeyBlank=" + StringsKt.isBlank(wireGuardVpnService.configName) + " ip=" + WireGuardVpnService.getStatusText(wireGuardVpnService) + " dnsCount=" + dnsServers.size());
            // Host, a positive port, public key, private key and client IP must all be present. If
            // any is missing, control skips to the invalid-config error after this block.
            if (!StringsKt.isBlank(WireGuardVpnService.getEndpointHost(wireGuardVpnService)) && wireGuardVpnService.localPort > 0 && !StringsKt.isBlank(wireGuardVpnService.configName) && !StringsKt.isBlank(wireGuardVpnService.statusMessage) && !StringsKt.isBlank(WireGuardVpnService.getStatusText(wireGuardVpnService))) {
                // DNS is checked on its own so the error names it. Even if the key is present, a
                // value such as " , " trims down to an empty list and fails here.
                if (dnsServers.isEmpty()) {
                    WireGuardVpnService.setLastError(wireGuardVpnService, "Missing DNS servers");
                    DebugLog.log("❌ VALIDATION FAILED: " + WireGuardVpnService.getLastError(wireGuardVpnService));
                    wireGuardVpnService.stopSelf();
                    return Boxing.boxBoolean(false);
                }
                DebugLog.log("✅ Config validation passed");
                String clientAddress = StringsKt.substringBefore(WireGuardVpnService.getStatusText(wireGuardVpnService), '/', WireGuardVpnService.getStatusText(wireGuardVpnService));
                Integer prefix = StringsKt.toIntOrNull(StringsKt.substringAfter(WireGuardVpnService.getStatusText(wireGuardVpnService), '/', "32"));
                int prefixLength = prefix != null ? prefix.intValue() : 32;
                // Only the exact string "true" turns TCP mode on. "TRUE" or a missing key leaves
                // it off.
                boolean useTcp = Intrinsics.areEqual(configMap.get("useTcp"), "true");
                String tcpHost = (String) configMap.get("tcpHost");
                if (tcpHost == null) {
                    tcpHost = "";
                }
                String tcpPortValue = (String) configMap.get("tcpPort");
                Integer tcpPortParsed;
                int tcpPort;
                if (tcpPortValue != null && (tcpPortParsed = StringsKt.toIntOrNull(tcpPortValue)) != null) {
                    tcpPort = tcpPortParsed;
                } else {
                    tcpPort = 0;
                }
                boolean useWs = Intrinsics.areEqual(configMap.get("useWs"), "true");
                String wsHost = (String) configMap.get("wsHost");
                if (wsHost == null) {
                    wsHost = "";
                }
                String wsPortValue = (String) configMap.get("wsPort");
                Integer wsPortParsed;
                int wsPort;
                if (wsPortValue != null && (wsPortParsed = StringsKt.toIntOrNull(wsPortValue)) != null) {
                    wsPort = wsPortParsed;
                } else {
                    wsPort = 0;
                }
                String wsPath = (String) configMap.get("wsPath");
                if (wsPath == null) {
                    wsPath = "";
                }
                DebugLog.log("Mode: useTcp=" + useTcp + " tcpHost=" + tcpHost + " tcpPort=" + tcpPort + " useWs=" + useWs);
                // WebSocket mode takes precedence when useWs is set with a host and a positive
                // port. If useWs is set but either is missing, control falls through to the TCP
                // check, or to a direct connection when useTcp is also off.
                if (useWs && wsHost.length() > 0 && wsPort > 0) {
                    Log.i("DraveVik-WireGuard", "🔌 WebSocket mode — starting WS proxy: localhost:ephemeral -> wss://" + wsHost + ":" + wsPort + wsPath);
                    long wsStart = System.currentTimeMillis();
                    // A proxy that fails to start ends the attempt. The logged reason is whatever
                    // lastError holds at that point, or "unknown error" if it is null.
                    if (!WireGuardVpnService.startWsProxy(wireGuardVpnService, wsHost, wsPort, wsPath)) {
                        long wsElapsed = System.currentTimeMillis() - wsStart;
                        String lastError = WireGuardVpnService.getLastError(wireGuardVpnService);
                        Log.e("DraveVik-WireGuard", "❌ WS proxy failed to start (" + wsElapsed + "ms): " + (lastError == null ? "unknown error" : lastError));
                        wireGuardVpnService.stopSelf();
                        return Boxing.boxBoolean(false);
                    }
                    Log.i("DraveVik-WireGuard", "✅ WS proxy started successfully (" + (System.currentTimeMillis() - wsStart) + "ms)");
                    // The WireGuard endpoint is pointed at the proxy on loopback, so the backend
                    // sends its packets into the local proxy rather than to the server. If the
                    // proxy field is null, port 51822 is used instead.
                    WsTunnel wsProxy = wireGuardVpnService.wsProxy;
                    int wsLocalPort;
                    if (wsProxy != null) {
                        wsLocalPort = wsProxy.getLocalPort();
                    } else {
                        wsLocalPort = 51822;
                    }
                    wireGuardVpnService.endpointHost = "127.0.0.1";
                    wireGuardVpnService.localPort = wsLocalPort;
                    Log.d("DraveVik-WireGuard", "WS mode active — WireGuard endpoint -> 127.0.0.1:" + wsLocalPort);
                } else if (useTcp) {
                    // Unlike the WebSocket branch, TCP mode fails the whole start when the host or
                    // port is missing, instead of falling back to a direct connection.
                    if (StringsKt.isBlank(tcpHost) || tcpPort <= 0) {
                        WireGuardVpnService.setLastError(wireGuardVpnService, "Invalid TCP config (host=" + tcpHost + " port=" + tcpPort + ")");
                        String lastError = WireGuardVpnService.getLastError(wireGuardVpnService);
                        Log.e("DraveVik-WireGuard", lastError);
                        wireGuardVpnService.stopSelf();
                        return Boxing.boxBoolean(false);
                    }
                    DebugLog.log("🔌 TCP mode — starting TCP proxy: localhost:ephemeral -> " + tcpHost + ":" + tcpPort);
                    long tcpStart = System.currentTimeMillis();
                    if (!WireGuardVpnService.startTcpProxy(wireGuardVpnService, tcpHost, tcpPort)) {
                        long tcpElapsed = System.currentTimeMillis() - tcpStart;
                        String lastError = WireGuardVpnService.getLastError(wireGuardVpnService);
                        DebugLog.log("❌ TCP proxy failed to start (" + tcpElapsed + "ms): " + (lastError == null ? "unknown error" : lastError));
                        wireGuardVpnService.stopSelf();
                        return Boxing.boxBoolean(false);
                    }
                    long tcpElapsed = System.currentTimeMillis() - tcpStart;
                    // The port is read only for the log, which shows 0 when the proxy field is
                    // null.
                    ProxySession tcpProxy = wireGuardVpnService.tcpProxy;
                    DebugLog.log("✅ TCP proxy started successfully (" + tcpElapsed + "ms, localPort=" + (tcpProxy != null ? tcpProxy.localPort : 0) + ")");
                    ProxySession tcpProxy2 = wireGuardVpnService.tcpProxy;
                    int tcpLocalPort;
                    if (tcpProxy2 != null) {
                        tcpLocalPort = tcpProxy2.localPort;
                    } else {
                        tcpLocalPort = 51822;
                    }
                    wireGuardVpnService.endpointHost = "127.0.0.1";
                    wireGuardVpnService.localPort = tcpLocalPort;
                    Log.d("DraveVik-WireGuard", "TCP mode active — WireGuard endpoint -> 127.0.0.1:" + tcpLocalPort);
                }
                DebugLog.log("Final endpoint: " + WireGuardVpnService.getEndpointHost(wireGuardVpnService) + ":" + wireGuardVpnService.localPort + ", Client IP: " + WireGuardVpnService.getStatusText(wireGuardVpnService));
                WireGuardVpnService.createChannelFor(wireGuardVpnService);
                // "DraveVik" is the session name. The client address and prefix come from the
                // clientIp split above.
                VpnService.Builder builder = wireGuardVpnService.new Builder().setSession("DraveVik").addAddress(clientAddress, prefixLength);
                // excludedIPs is parsed here only to check DNS servers against it. It is parsed
                // again further down to add the excluded routes.
                String excludedValue = (String) configMap.get("excludedIPs");
                List excludedCidrs;
                if (excludedValue != null) {
                    List<String> excludedParts = StringsKt.split(excludedValue, new String[]{","}, false, 0);
                    ArrayList<String> trimmedExcluded = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(excludedParts, 10));
                    for (String part : excludedParts) {
                        trimmedExcluded.add(StringsKt.trim((CharSequence) part).toString());
                    }
                    ArrayList<String> nonEmptyExcluded = new ArrayList<>();
                    for (String entry : trimmedExcluded) {
                        if (entry.length() > 0) {
                            nonEmptyExcluded.add(entry);
                        }
                    }
                    excludedCidrs = nonEmptyExcluded;
                } else {
                    excludedCidrs = emptyList;
                }
                // The selection yields the servers it removed (leaked), the servers it added
                // (supplemented) and the list to advertise (effective). All three appear in the
                // check log below.
                DnsSelection selectDns = DebugLog.selectDns(dnsServers, excludedCidrs);
                ArrayList supplemented = selectDns.supplemented;
                ArrayList leaked = selectDns.leaked;
                Iterable effective = selectDns.getEffective();
                // DNS servers that would fall inside an excluded CIDR and therefore bypass the tunnel
                ArrayList conflicting = new ArrayList<>();
                // Any server still inside an excluded range counts as conflicting.
                for (Object server : effective) {
                    if (DebugLog.matchesCidr((String) server, excludedCidrs)) {
                        conflicting.add(server);
                    }
                }
                if (!conflicting.isEmpty()) {
                    ArrayList remaining = new ArrayList<>();
                    List replacement = remaining;
                    for (Object server : effective) {
                        if (!DebugLog.matchesCidr((String) server, excludedCidrs)) {
                            remaining.add(server);
                        }
                    }
                    if (remaining.isEmpty()) {
                        Iterable fallbackDnsServers = WireGuardVpnService.fallbackDnsServers;
                        ArrayList usableFallback = new ArrayList<>();
                        for (Object server : fallbackDnsServers) {
                            if (!DebugLog.matchesCidr((String) server, excludedCidrs)) {
                                usableFallback.add(server);
                            }
                        }
                        replacement = CollectionsKt.take(usableFallback, 2);
                        if (replacement.isEmpty()) {
                            replacement = CollectionsKt.listOf(CollectionsKt.first(WireGuardVpnService.fallbackDnsServers));
                        }
                    }
                    effective = replacement;
                    // The overlap is recomputed so the check log shows FAIL only when the
                    // last-resort fallback still lies inside an excluded range.
                    conflicting = new ArrayList<>();
                    for (Object server : effective) {
                        if (DebugLog.matchesCidr((String) server, excludedCidrs)) {
                            conflicting.add(server);
                        }
                    }
                }
                String checkResult;
                if (conflicting.isEmpty()) {
                    checkResult = "∅ OK";
                } else {
                    checkResult = "FAIL " + conflicting;
                }
                int excludedCount = excludedCidrs.size();
                DebugLog.log("🔎 [CHECK] 광고 DNS ∩ 제외 CIDR = " + checkResult + " (요청=" + dnsServers + " 걸러짐=" + leaked + " 보충=" + supplemented + " 광고=" + effective + " 제외=" + excludedCount + "개)");
                // The extra log line appears only when the selection removed or added at least one
                // server.
                if (!leaked.isEmpty() || !supplemented.isEmpty()) {
                    DebugLog.log("🛡️ DNS 누수 차단: 제거=" + leaked + " 보충=" + supplemented + " → 광고=" + effective);
                }
                // Servers are added one at a time, so a malformed address is logged and skipped
                // while the rest still apply.
                for (String dnsServer : (Iterable<String>) effective) {
                    try {
                        builder.addDnsServer(dnsServer);
                        Log.d("DraveVik-WireGuard", "Added DNS: " + dnsServer);
                    } catch (Exception e) {
                        Log.e("DraveVik-WireGuard", "Failed to add DNS: " + dnsServer, e);
                    }
                }
                // All IPv4 traffic is routed into the tunnel, whatever allowedIPs says.
                builder.addRoute("0.0.0.0", 0);
                Log.d("DraveVik-WireGuard", "Added IPv4 route: 0.0.0.0/0");
                String allowedValue = (String) configMap.get("allowedIPs");
                Collection allowedIps;
                if (allowedValue != null) {
                    List<String> allowedParts = StringsKt.split(allowedValue, new String[]{","}, false, 0);
                    ArrayList<String> trimmedAllowed = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(allowedParts, 10));
                    for (String part : allowedParts) {
                        trimmedAllowed.add(StringsKt.trim((CharSequence) part).toString());
                    }
                    ArrayList<String> nonEmptyAllowed = new ArrayList<>();
                    for (String entry : trimmedAllowed) {
                        if (entry.length() > 0) {
                            nonEmptyAllowed.add(entry);
                        }
                    }
                    allowedIps = nonEmptyAllowed;
                } else {
                    allowedIps = emptyList;
                }
                // Only entries that start with "::" count. For example, "::/0" sets the flag, but
                // "2001:db8::/32" does not.
                boolean routesIpv6 = false;
                if (!allowedIps.isEmpty()) {
                    for (Object allowed : allowedIps) {
                        if (StringsKt.startsWith((String) allowed, "::", false)) {
                            routesIpv6 = true;
                            break;
                        }
                    }
                }
                // When the server allows IPv6, ::/0 goes into the tunnel. If the builder rejects
                // it, the error is logged and IPv6 stays outside the tunnel.
                if (routesIpv6) {
                    try {
                        builder.addRoute("::", 0);
                        Log.d("DraveVik-WireGuard", "Added IPv6 route: ::/0");
                    } catch (Exception e) {
                        Log.w("DraveVik-WireGuard", "IPv6 not supported");
                    }
                } else if (StringsKt.contains(WireGuardVpnService.getEndpointHost(wireGuardVpnService), ":", false)) {
                    Log.w("DraveVik-WireGuard", "IPv6 blackhole skipped: endpoint is IPv6 literal (" + WireGuardVpnService.getEndpointHost(wireGuardVpnService) + ")");
                } else {
                    // Route all IPv6 into the tunnel so it cannot leak outside it
                    try {
                        // If this fails, IPv6 traffic stays outside the tunnel and the failure is
                        // logged to both logs.
                        builder.addRoute("::", 0);
                        DebugLog.log("IPv6 leak guard: blackhole route added ::/0 (server AllowedIPs has no IPv6)");
                    } catch (Exception e) {
                        Log.w("DraveVik-WireGuard", "IPv6 blackhole route failed: " + e.getMessage());
                        DebugLog.log("IPv6 leak guard FAILED: " + e.getMessage());
                    }
                }
                // The same excludedIPs key is parsed again, in the same way, to build the route
                // exclusions.
                String splitValue = (String) configMap.get("excludedIPs");
                List splitExcluded;
                if (splitValue != null) {
                    List<String> splitParts = StringsKt.split(splitValue, new String[]{","}, false, 0);
                    ArrayList<String> trimmedSplit = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(splitParts, 10));
                    for (String part : splitParts) {
                        trimmedSplit.add(StringsKt.trim((CharSequence) part).toString());
                    }
                    ArrayList<String> nonEmptySplit = new ArrayList<>();
                    for (String entry : trimmedSplit) {
                        if (entry.length() > 0) {
                            nonEmptySplit.add(entry);
                        }
                    }
                    splitExcluded = nonEmptySplit;
                } else {
                    splitExcluded = emptyList;
                }
                DebugLog.log("Split tunnel: parsed " + splitExcluded.size() + " excluded CIDRs");
                // Route exclusion is used only on API 33 and above. Below that, the ranges are
                // skipped and the IPv4 default route still sends that traffic into the tunnel.
                if (!splitExcluded.isEmpty() && Build.VERSION.SDK_INT >= 33) {
                    int added = 0;
                    int failed = 0;
                    for (Object excluded : splitExcluded) {
                        String cidr = (String) excluded;
                        // Entries with no slash or a leading slash, or with a non-numeric prefix,
                        // are skipped silently and counted neither as added nor as failed.
                        int slashIndex = StringsKt.indexOf((CharSequence) cidr, '/', 0, false);
                        if (slashIndex > 0) {
                            String address = cidr.substring(0, slashIndex);
                            Integer prefixBits = StringsKt.toIntOrNull(cidr.substring(slashIndex + 1));
                            if (prefixBits != null) {
                                int bits = prefixBits;
                                try {
                                    androidx.datastore.preferences.protobuf.c_2.t();
                                    // getByName parses the address part, and any exception from
                                    // parsing or from the exclusion is counted as a failure.
                                    RouteCompat.excludeRoute(builder, RouteCompat.newIpPrefix(InetAddress.getByName(address), bits));
                                    added++;
                                } catch (Exception e) {
                                    // Every failure is counted, but only the first five are
                                    // logged, which keeps long lists from flooding the log.
                                    if (++failed <= 5) {
                                        Log.w("DraveVik-WireGuard", "Failed to exclude route " + cidr + ": " + e);
                                    }
                                }
                            }
                        }
                    }
                    DebugLog.log("Split tunnel: excluded routes added=" + added + " failed=" + failed);
                    if (failed > 0) {
                        Log.w("DraveVik-WireGuard", "Split tunnel: " + failed + " excluded routes failed (see log)");
                    }
                } else if (!splitExcluded.isEmpty()) {
                    Log.d("DraveVik-WireGuard", "Split tunnel excluded routes skipped: API < 33 (" + Build.VERSION.SDK_INT + ")");
                }
                // The MTU is fixed at 1200 and does not come from the config.
                builder.setMtu(1200);
                // allowBypass lets apps opt out of using this VPN.
                builder.allowBypass();
                DebugLog.log("🔍 Calling builder.establish()...");
                long establishStart = System.currentTimeMillis();
                // establish returns null when the VPN cannot be created, for example when the app
                // is not prepared or its permission was revoked. That case is handled next.
                wireGuardVpnService.vpnInterface = builder.establish();
                long establishElapsed = System.currentTimeMillis() - establishStart;
                DebugLog.log("🔍 builder.establish() returned, vpnInterface is null: " + (wireGuardVpnService.vpnInterface == null));
                ParcelFileDescriptor parcelFileDescriptor = wireGuardVpnService.vpnInterface;
                if (parcelFileDescriptor == null) {
                    WireGuardVpnService.setLastError(wireGuardVpnService, "Failed to establish VPN interface (builder.establish returned null)");
                    Log.e("DraveVik-WireGuard", "❌ VPN interface establish FAILED (" + establishElapsed + "ms)");
                    wireGuardVpnService.stopSelf();
                    return Boxing.boxBoolean(false);
                }
                Log.d("DraveVik-WireGuard", "✅ VPN interface established (" + establishElapsed + "ms, TUN fd: " + parcelFileDescriptor.getFd() + ")");
                // When isEnabled is false, the backend is skipped entirely, and the method stops
                // the service and returns false without setting lastError.
                if (WireGuardVpnService.isEnabled(wireGuardVpnService)) {
                    // Holds -1 whenever this method owns no raw descriptor that it must close.
                    int detachFd = -1;
                    try {
                        String buildConfigFromMap = WireGuardVpnService.buildConfigFromMap(wireGuardVpnService, configMap);
                        Log.d("DraveVik-WireGuard", "Starting WireGuard GoBackend...");
                        Log.d("DraveVik-WireGuard", "WireGuard config: <redacted>");
                        long turnOnStart = System.currentTimeMillis();
                        ParcelFileDescriptor parcelFileDescriptor2 = wireGuardVpnService.vpnInterface;
                        // detachFd takes the raw descriptor out of the ParcelFileDescriptor.
                        // vpnInterface is set to null so nothing else closes a descriptor the
                        // backend will own.
                        detachFd = parcelFileDescriptor2.detachFd();
                        wireGuardVpnService.vpnInterface = null;
                        DebugLog.log("🔍 Calling GoBackendBridge.turnOn()... tunFd=" + detachFd);
                        // Reflection calls GoBackend's declared wgTurnOn(String, int, String) with
                        // the tunnel name, the raw descriptor and the rendered config. It returns
                        // a handle, and a negative handle means failure.
                        Method turnOn = GoBackend.class.getDeclaredMethod("wgTurnOn", String.class, int.class, String.class);
                        turnOn.setAccessible(true);
                        GoBackend backend = GoBackendBridge.backend;
                        Object handle = turnOn.invoke(backend, "DraveVik", detachFd, buildConfigFromMap);
                        // Once invoke returns, the backend owns the descriptor, so it is marked as
                        // released and the cleanup below leaves it alone. If invoke throws, it
                        // stays non-negative and gets closed.
                        detachFd = -1;
                        WireGuardVpnService.setTunnelHandle(wireGuardVpnService, (Integer) handle);
                        long turnOnElapsed = System.currentTimeMillis() - turnOnStart;
                        DebugLog.log("🔍 GoBackendBridge.turnOn() returned wgHandle=" + wireGuardVpnService.tunnelHandle + " (" + turnOnElapsed + "ms)");
                        int tunnelHandle = wireGuardVpnService.tunnelHandle;
                        if (tunnelHandle >= 0) {
                            Log.d("DraveVik-WireGuard", "✅ WireGuard GoBackend started (" + turnOnElapsed + "ms, handle: " + tunnelHandle + ")");
                            // Socket protection and the active mark happen only after the backend
                            // reports a valid handle.
                            WireGuardVpnService.protectSockets(wireGuardVpnService);
                            WireGuardVpnService.markTunnelActive(wireGuardVpnService);
                            Notification buildConnectingNotification = WireGuardVpnService.buildConnectingNotification(wireGuardVpnService);
                            // API 34 and above goes through ForegroundCompat, and older versions
                            // call startForeground directly with notification id 1.
                            if (Build.VERSION.SDK_INT >= 34) {
                                ForegroundCompat.startForeground(wireGuardVpnService, buildConnectingNotification);
                            } else {
                                wireGuardVpnService.startForeground(1, buildConnectingNotification);
                            }
                            Log.d("DraveVik-WireGuard", "🔍 startForeground called from startVpn");
                            WireGuardVpnService.startStatsPoller(wireGuardVpnService);
                            Log.i("DraveVik-WireGuard", "✅ startVpn total: " + (System.currentTimeMillis() - currentTimeMillis) + "ms");
                            return Boxing.boxBoolean(true);
                        }
                        // A negative handle falls through to stopSelf and returns false. The
                        // descriptor was already handed over, so it is not closed here.
                        WireGuardVpnService.setLastError(wireGuardVpnService, "GoBackend.turnOn failed with code " + tunnelHandle + " (" + turnOnElapsed + "ms)");
                        String lastError = WireGuardVpnService.getLastError(wireGuardVpnService);
                        Log.e("DraveVik-WireGuard", "❌ " + lastError);
                    } catch (UnsatisfiedLinkError e) {
                        WireGuardVpnService.setLastError(wireGuardVpnService, "WireGuard native library not available: " + e.getMessage());
                        String lastError = WireGuardVpnService.getLastError(wireGuardVpnService);
                        Log.e("DraveVik-WireGuard", "❌ " + lastError);
                    } catch (Exception e) {
                        WireGuardVpnService.setLastError(wireGuardVpnService, "WireGuard GoBackend exception: " + e.getMessage());
                        String lastError = WireGuardVpnService.getLastError(wireGuardVpnService);
                        Log.e("DraveVik-WireGuard", "❌ " + lastError, e);
                    }
                    // A descriptor detached above that never reached the backend is closed here.
                    if (detachFd >= 0) {
                        try {
                            ParcelFileDescriptor.adoptFd(detachFd).close();
                        } catch (Exception ignored) {
                        }
                    }
                }
                wireGuardVpnService.stopSelf();
                return Boxing.boxBoolean(false);
            }
            // Reached when any of the five required fields failed validation. The message shows
            // blank flags for the keys, not the keys themselves.
            WireGuardVpnService.setLastError(wireGuardVpnService, "Invalid WireGuard config (host=" + WireGuardVpnService.getEndpointHost(wireGuardVpnService) + " port=" + wireGuardVpnService.localPort + " pubkeyBlank=" + StringsKt.isBlank(wireGuardVpnService.configName) + " privKeyBlank=" + StringsKt.isBlank(wireGuardVpnService.statusMessage) + " ip=" + WireGuardVpnService.getStatusText(wireGuardVpnService) + ")");
            DebugLog.log("❌ VALIDATION FAILED: " + WireGuardVpnService.getLastError(wireGuardVpnService));
            wireGuardVpnService.stopSelf();
            return Boxing.boxBoolean(false);
        } catch (Exception e) {
            WireGuardVpnService.setLastError(wireGuardVpnService, "Exception: " + e.getMessage());
            Log.e("DraveVik-WireGuard", "❌ startVpn FAILED (" + (System.currentTimeMillis() - currentTimeMillis) + "ms): Exception", e);
            wireGuardVpnService.stopSelf();
            return Boxing.boxBoolean(false);
        }
    }

    /**
     * Each case casts the receiver to its expected type, builds a fresh instance through create
     * and runs it at once with Unit as the result.
     */
    @Override
    public final Object invoke(Object receiver, Object continuation) {
        switch (classId) {
            case 0:
                return ((VpnControlCoroutine) create((StoreState) receiver, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
            case 1:
                return ((VpnControlCoroutine) create((CoroutineScope) receiver, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
            case 2:
                return ((VpnControlCoroutine) create((MutablePrefs) receiver, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
            case 3:
                return ((VpnControlCoroutine) create((CoroutineScope) receiver, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
            case 4:
                return ((VpnControlCoroutine) create((CoroutineScope) receiver, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
            case 5:
                return ((VpnControlCoroutine) create((CoroutineScope) receiver, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((VpnControlCoroutine) create((CoroutineScope) receiver, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
        }
    }

    /**
     * Only cases 0 and 2 keep the passed value, storing it as first. The other cases ignore it and
     * copy this.first and captured into the new instance.
     */
    @Override
    public final Continuation create(Object value, Continuation continuation) {
        switch (classId) {
            case 0:
                {
                    VpnControlCoroutine vpnControlCoroutine = new VpnControlCoroutine((StoreState) captured, continuation, 0);
                    vpnControlCoroutine.first = value;
                    return vpnControlCoroutine;
                }
            case 1:
                return new VpnControlCoroutine((SharedPrefsHolder) this.first, (String) captured, continuation, 1);
            case 2:
                {
                    VpnControlCoroutine vpnControlCoroutine = new VpnControlCoroutine((List) captured, continuation, 2);
                    vpnControlCoroutine.first = value;
                    return vpnControlCoroutine;
                }
            case 3:
                return new VpnControlCoroutine((MainActivity) this.first, (MethodChannel.Result) captured, continuation, 3);
            case 4:
                return new VpnControlCoroutine((MethodChannel.Result) this.first, (Ref.IntRef) captured, continuation, 4);
            case 5:
                return new VpnControlCoroutine((MainActivity) this.first, (Intent) captured, continuation, 5);
            default:
                // The start case is rebuilt with id 6, so its body is reached through the default
                // branch of invokeSuspend.
                return new VpnControlCoroutine((String) this.first, (WireGuardVpnService) captured, continuation, 6);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        switch (classId) {
            case 0:
                {
                    IntrinsicsKt.getCOROUTINE_SUSPENDED();
                    ResultKt.throwOnFailure(result);
                    StoreState state = (StoreState) this.first;
                    // Returns true only when the state is a VersionedData whose version is less
                    // than or equal to the captured one. Any other state type gives false.
                    return state instanceof VersionedData && ((VersionedData) state).version <= ((VersionedData) this.captured).version;
                }
            case 1:
                {
                    IntrinsicsKt.getCOROUTINE_SUSPENDED();
                    ResultKt.throwOnFailure(result);
                    // commit writes synchronously and returns whether the write succeeded.
                    // Removing a key that is not there still commits.
                    return ((SharedPrefsHolder) this.first).getPreferences().edit().remove((String) this.captured).commit();
                }
            case 2:
                {
                    MutablePrefs prefs = (MutablePrefs) this.first;
                    IntrinsicsKt.getCOROUTINE_SUSPENDED();
                    ResultKt.throwOnFailure(result);
                    Iterable keys = (List) this.captured;
                    // A null key list clears the whole map, while a list removes only those names.
                    // ensureMutable is called before every change to the map.
                    if (keys != null) {
                        for (String name : (Iterable<String>) keys) {
                            PrefKey key = new PrefKey(name);
                            prefs.ensureMutable();
                            prefs.map.remove(key);
                        }
                    } else {
                        prefs.ensureMutable();
                        prefs.map.clear();
                    }
                    return Unit.INSTANCE;
                }
            case 3:
                {
                    MethodChannel.Result callResult = (MethodChannel.Result) this.captured;
                    MainActivity activity = (MainActivity) this.first;
                    IntrinsicsKt.getCOROUTINE_SUSPENDED();
                    ResultKt.throwOnFailure(result);
                    try {
                        // Disconnect order is: tear down the tunnel, unbind, stop the service,
                        // then clear the active flag and reply true. Any uncaught exception
                        // replies VPN_ERROR instead.
                        WireGuardVpnService boundService = activity.vpnService;
                        if (boundService != null) {
                            boundService.teardownTunnel();
                        }
                        // serviceBound guards the unbind so it happens only once, and it is
                        // cleared right after the unbind.
                        if (activity.serviceBound) {
                            activity.unbindService(activity.serviceConnection);
                            activity.serviceBound = false;
                        }
                        // A failure to stop the service is only logged, and the disconnect still
                        // replies success.
                        try {
                            activity.stopService(new Intent(activity, WireGuardVpnService.class));
                        } catch (Exception e) {
                            Log.w(activity.logTag, "stopService during disconnect failed: " + e.getMessage());
                        }
                        activity.vpnActive = false;
                        callResult.success(Boolean.TRUE);
                    } catch (Exception e) {
                        Log.e(activity.logTag, "VPN disconnect error", e);
                        callResult.error("VPN_ERROR", e.getMessage(), null);
                    }
                    return Unit.INSTANCE;
                }
            case 4:
                {
                    IntrinsicsKt.getCOROUTINE_SUSPENDED();
                    ResultKt.throwOnFailure(result);
                    MethodChannel.Result callResult = (MethodChannel.Result) this.first;
                    // Replies with the value the IntRef holds when this body runs, not the value
                    // it held when the lambda was created.
                    int element = ((Ref.IntRef) this.captured).element;
                    callResult.success(new Integer(element));
                    return Unit.INSTANCE;
                }
            case 5:
                {
                    IntrinsicsKt.getCOROUTINE_SUSPENDED();
                    ResultKt.throwOnFailure(result);
                    MainActivity activity = (MainActivity) this.first;
                    // Starts the captured intent for a result, tagged with the activity's
                    // vpnRequestCode.
                    activity.startActivityForResult((Intent) this.captured, activity.vpnRequestCode);
                    return Unit.INSTANCE;
                }
            default:
                // Both id 6 and any id not listed above run the tunnel start.
                return startVpn(result);
        }
    }
}
