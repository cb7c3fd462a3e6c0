/*
 * Carries out VPN actions requested from the Flutter side and by the VPN service, as a Kotlin
 * suspend lambda whose id picks the branch in invoke, create and invokeSuspend. create copies
 * param and payload into a fresh instance with a new continuation, invoke runs that instance at
 * once, and invokeSuspend does the work with no suspension points. The connect branch parses a
 * config string into service fields, checks them, optionally puts a local TCP proxy in front of
 * the server, builds the tun interface and hands its descriptor to the WireGuard Go backend; its
 * failures stop the service and return false.
 */
package app.vpn;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import backend.GoBackendHolder;
import com.dravevik.dravevik_flutter.MainActivity;
import com.dravevik.dravevik_flutter.WireGuardVpnService;
import com.wireguard.android.backend.GoBackend;
import app.vpn2.WireGuardProxy;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * One class runs three actions chosen by id:
 * 2 disconnects, 3 asks for VPN permission, 4 connects from a config string. What param and
 * payload hold depends on id.
 */
public final class VpnActionCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {

    /**
     * Chooses the branch in all three methods; create maps any value other than 2 or 3 to 4, so an
     * unknown id runs the connect branch.
     */
    public final int id;
    /**
     * The activity for ids 2 and 3, the service for the connect branch; typed Object so one field
     * serves both, and cast back on each use.
     */
    public Object param;
    /**
     * A MethodChannel.Result for disconnect, the permission Intent for id 3, or the raw config
     * string for connect.
     */
    public final Object payload;

    /**
     * super(2, ...) gives the lambda an arity of two, matching invoke; the first argument is a
     * ContextWrapper so that both MainActivity and the service can be passed and cast back later.
     */
    public VpnActionCoroutine(ContextWrapper activity, Object payload, Continuation continuation, int id) {
        super(2, continuation);
        this.id = id;
        this.param = activity;
        this.payload = payload;
    }

    /**
     * Cases 2 and 3 discard invokeSuspend's result and return Unit, while the connect branch
     * returns it, so its caller receives the Boolean outcome.
     */
    @Override
    public final Object invoke(Object param1, Object param2) {
        switch (this.id) {
            case 2: {
                VpnActionCoroutine coroutine = (VpnActionCoroutine) create(param1, (Continuation) param2);
                Unit unit = Unit.INSTANCE;
                coroutine.invokeSuspend(unit);
                return unit;
            }
            case 3: {
                VpnActionCoroutine coroutine = (VpnActionCoroutine) create(param1, (Continuation) param2);
                Unit unit = Unit.INSTANCE;
                coroutine.invokeSuspend(unit);
                return unit;
            }
            default:
                return ((VpnActionCoroutine) create(param1, (Continuation) param2)).invokeSuspend(Unit.INSTANCE);
        }
    }

    /**
     * The first argument is not used; a payload of the wrong type for the id fails here with a
     * ClassCastException from the cast.
     */
    @Override
    public final Continuation create(Object param2, Continuation param1) {
        switch (this.id) {
            case 2:
                return new VpnActionCoroutine((MainActivity) this.param, (MethodChannel.Result) this.payload, param1, 2);
            case 3:
                return new VpnActionCoroutine((MainActivity) this.param, (Intent) this.payload, param1, 3);
            default:
                return new VpnActionCoroutine((WireGuardVpnService) this.param, (String) this.payload, param1, 4);
        }
    }

    @Override
    public final Object invokeSuspend(Object param) {
        int i = this.id;
        Unit unit = Unit.INSTANCE;
        Object payload = this.payload;
        switch (i) {
            case 2: {
                MethodChannel.Result result = (MethodChannel.Result) payload;
                MainActivity mainActivity = (MainActivity) this.param;
                // throwOnFailure rethrows when the resume value is a failed Result, before any
                // disconnect work starts.
                ResultKt.throwOnFailure(param);
                try {
                    WireGuardVpnService wireGuardVpnService = mainActivity.vpnService;
                    // stopTunnel runs only when the activity holds a service reference; a
                    // disconnect without one still unbinds and reports success.
                    if (wireGuardVpnService != null) {
                        wireGuardVpnService.stopTunnel();
                    }
                    // The flag is cleared after unbinding so a repeated disconnect does not call
                    // unbindService again, which Android rejects for a connection that is not
                    // bound.
                    if (mainActivity.serviceBound) {
                        mainActivity.unbindService(mainActivity.serviceConnection);
                        mainActivity.serviceBound = false;
                    }
                    mainActivity.vpnRunning = false;
                    // Success is reported as true; an exception from any step above is sent back
                    // instead as VPN_ERROR with its message, and Unit is returned in both cases.
                    result.success(Boolean.TRUE);
                } catch (Exception e) {
                    Log.e(mainActivity.logTag, "VPN disconnect error", e);
                    result.error("VPN_ERROR", e.getMessage(), null);
                }
                return unit;
            }
            case 3: {
                ResultKt.throwOnFailure(param);
                MainActivity mainActivity2 = (MainActivity) this.param;
                // The user's answer comes back through the activity's result callback under this
                // request code; nothing more is done here.
                mainActivity2.startActivityForResult((Intent) payload, mainActivity2.VPN_PERMISSION_REQUEST_CODE);
                return unit;
            }
            default: {
                List arrayList;
                String str2 = (String) payload;
                ResultKt.throwOnFailure(param);
                WireGuardVpnService wireGuardVpnService2 = (WireGuardVpnService) this.param;
                // Cleared first so an error left by an earlier attempt is not read as this
                // attempt's outcome.
                wireGuardVpnService2.lastError = null;
                // An active flag, a non-negative backend handle or a running proxy each count as a
                // previous tunnel, which is torn down before its fields are overwritten.
                if (wireGuardVpnService2.tunnelActive || wireGuardVpnService2.tunnelHandle >= 0 || wireGuardVpnService2.tcpProxy != null) {
                    Log.d("ExampleNet-WireGuard", "Previous tunnel still active — cleaning up before new connect");
                    wireGuardVpnService2.stopTunnel();
                }
                try {
                    Log.d("ExampleNet-WireGuard", "=== RECEIVED CONFIG FROM DART ===");
                    Log.d("ExampleNet-WireGuard", "================================");
                    // The parsed map is kept on the service and is passed to buildWgConfig again
                    // later.
                    LinkedHashMap parseConfig = WireGuardVpnService.parseConfig(wireGuardVpnService2, str2);
                    wireGuardVpnService2.state = parseConfig;
                    // Missing string keys become empty strings, so the blank checks below reject
                    // them rather than a null causing an exception.
                    String str3 = (String) parseConfig.get("serverHost");
                    if (str3 == null) {
                        str3 = "";
                    }
                    wireGuardVpnService2.serverHost = str3;
                    String str4 = (String) parseConfig.get("serverPort");
                    Integer intOrNull;
                    // A missing or non-numeric serverPort becomes 0, for example "abc" gives 0,
                    // which the check below rejects as not positive.
                    wireGuardVpnService2.port = (str4 == null || (intOrNull = StringsKt.toIntOrNull(str4)) == null) ? 0 : intOrNull;
                    String str5 = (String) parseConfig.get("serverPublicKey");
                    if (str5 == null) {
                        str5 = "";
                    }
                    wireGuardVpnService2.serverPublicKey = str5;
                    String str6 = (String) parseConfig.get("clientPrivateKey");
                    if (str6 == null) {
                        str6 = "";
                    }
                    wireGuardVpnService2.clientPrivateKey = str6;
                    String str7 = (String) parseConfig.get("clientIp");
                    if (str7 == null) {
                        str7 = "";
                    }
                    wireGuardVpnService2.clientIp = str7;
                    String str8 = (String) parseConfig.get("dns");
                    // Entries of zero length are filtered out below; a config without a dns key
                    // falls back to an empty list.
                    if (str8 != null) {
                        // For example "a, ,b" splits into "a", " " and "b", trims to "a", "" and
                        // "b", and keeps only "a" and "b".
                        Iterable split = StringsKt.split(str8, new String[]{","}, false, 0);
                        arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(split, 10));
                        Iterator it2 = split.iterator();
                        while (it2.hasNext()) {
                            arrayList.add(StringsKt.trim((String) it2.next()).toString());
                        }
                        ArrayList arrayList2 = new ArrayList();
                        Iterator it3 = arrayList.iterator();
                        while (it3.hasNext()) {
                            Object next = it3.next();
                            if (((String) next).length() > 0) {
                                arrayList2.add(next);
                            }
                        }
                        arrayList = arrayList2;
                    } else {
                        arrayList = null;
                    }
                    if (arrayList == null) {
                        arrayList = CollectionsKt.emptyList();
                    }
                    String str9 = wireGuardVpnService2.serverHost;
                    int i3 = wireGuardVpnService2.port;
                    String str10 = wireGuardVpnService2.serverPublicKey;
                    String str11 = wireGuardVpnService2.clientIp;
                    Log.d("ExampleNet-WireGuard", "Parsed: host=" + str9 + " port=" + i3 + " pubkey=" + str10 + " ip=" + str11 + " dns=" + arrayList);
                    // Host, public key, private key and client IP must all be non-blank and
                    // the port must be positive. Otherwise control reaches the error at the end,
                    // which records what was parsed.
                    if (!StringsKt.isBlank(wireGuardVpnService2.serverHost) && wireGuardVpnService2.port > 0 && !StringsKt.isBlank(wireGuardVpnService2.serverPublicKey) && !StringsKt.isBlank(wireGuardVpnService2.clientPrivateKey) && !StringsKt.isBlank(wireGuardVpnService2.clientIp)) {
                        // A dns value of only commas or spaces gets past the null check but ends
                        // up empty and fails here; the fallback resolvers added later do not help,
                        // because this check comes first.
                        if (arrayList.isEmpty()) {
                            wireGuardVpnService2.lastError = "Missing DNS servers";
                            Log.e("ExampleNet-WireGuard", "Missing DNS servers");
                            wireGuardVpnService2.stopSelf();
                            return Boolean.FALSE;
                        }
                        // "x/24" gives address "x" and prefix 24; without a slash the whole string
                        // is the address and the prefix defaults to 32, and a non-numeric prefix
                        // such as "x/y" also becomes 32.
                        String substringBefore = StringsKt.substringBefore(wireGuardVpnService2.clientIp, "/", wireGuardVpnService2.clientIp);
                        Integer intOrNull3 = StringsKt.toIntOrNull(StringsKt.substringAfter(wireGuardVpnService2.clientIp, '/', "32"));
                        int i2 = intOrNull3 != null ? intOrNull3.intValue() : 32;
                        // Only the exact string "true" turns on TCP mode; "True" or a missing key
                        // leave it off, and the TCP keys are then ignored.
                        boolean equals = Intrinsics.areEqual(parseConfig.get("useTcp"), "true");
                        String str14 = (String) parseConfig.get("tcpHost");
                        String str15 = str14 == null ? "" : str14;
                        String str16 = (String) parseConfig.get("tcpPort");
                        Integer intOrNull2;
                        int intValue = (str16 == null || (intOrNull2 = StringsKt.toIntOrNull(str16)) == null) ? 0 : intOrNull2;
                        if (equals) {
                            // TCP mode needs a non-blank host and a positive port, parsed like
                            // serverPort, so a missing tcpPort gives 0 and fails; lastError is
                            // assigned inside the log call.
                            if (StringsKt.isBlank(str15) || intValue <= 0) {
                                Log.e("ExampleNet-WireGuard", wireGuardVpnService2.lastError = "Invalid TCP config (host=" + str15 + " port=" + intValue + ")");
                                wireGuardVpnService2.stopSelf();
                                return Boolean.FALSE;
                            }
                            Log.d("ExampleNet-WireGuard", "TCP mode — starting TCP proxy: localhost:ephemeral -> " + str15 + ":" + intValue);
                            boolean startTcpProxy = WireGuardVpnService.startTcpProxy(wireGuardVpnService2, str15, intValue);
                            if (!startTcpProxy) {
                                Log.e("ExampleNet-WireGuard", "Failed to start TCP proxy");
                                wireGuardVpnService2.stopSelf();
                                return Boolean.FALSE;
                            }
                            // WireGuard talks to the local proxy instead of the remote server
                            WireGuardProxy wireGuardProxy = wireGuardVpnService2.tcpProxy;
                            // The proxy's local UDP port is used when the proxy field is set,
                            // otherwise a fixed fallback port; the service's host and port are
                            // then replaced, so the log below shows the local endpoint.
                            int i4 = wireGuardProxy != null ? wireGuardProxy.localUdpPort : 51822;
                            wireGuardVpnService2.serverHost = "127.0.0.1";
                            wireGuardVpnService2.port = i4;
                            Log.d("ExampleNet-WireGuard", "TCP mode active — WireGuard endpoint -> 127.0.0.1:" + i4);
                        }
                        String str17 = wireGuardVpnService2.serverHost;
                        int i5 = wireGuardVpnService2.port;
                        String str18 = wireGuardVpnService2.clientIp;
                        Log.d("ExampleNet-WireGuard", "Server: " + str17 + ":" + i5 + ", Client IP: " + str18);
                        // NotificationChannel exists only from API 26, and on those versions the
                        // channel has to exist before startForeground posts the notification built
                        // further down.
                        if (Build.VERSION.SDK_INT >= 26) {
                            NotificationChannel a2 = new NotificationChannel("dravevik_vpn_channel", "DraveVik VPN", NotificationManager.IMPORTANCE_LOW);
                            a2.setDescription("DraveVik VPN connection status");
                            a2.setShowBadge(false);
                            Object systemService = wireGuardVpnService2.getSystemService("notification");
                            ((NotificationManager) systemService).createNotificationChannel(a2);
                        }
                        VpnService.Builder session = wireGuardVpnService2.new Builder().setSession("ExampleNet");
                        // addAddress returns the same builder, so each later call configures this
                        // one session.
                        VpnService.Builder addAddress = session.addAddress(substringBefore, i2);
                        // The configured resolvers keep their order and come first; each fallback
                        // is appended only if it is not already listed, so when one fallback was
                        // given only the other two are added.
                        ArrayList arrayList3 = new ArrayList();
                        arrayList3.addAll(arrayList);
                        // Append the fallback resolvers that are not listed yet
                        fallbackLoop:
                        for (String str19 : (List<String>) CollectionsKt.listOf(new String[]{"8.8.8.8", "1.1.1.1", "8.8.4.4"})) {
                            if (!arrayList3.isEmpty()) {
                                Iterator it4 = arrayList3.iterator();
                                while (it4.hasNext()) {
                                    if (Intrinsics.areEqual((String) it4.next(), str19)) {
                                        continue fallbackLoop;
                                    }
                                }
                            }
                            arrayList3.add(str19);
                        }
                        Iterator it5 = arrayList3.iterator();
                        while (it5.hasNext()) {
                            String str20 = (String) it5.next();
                            // Each resolver is added on its own, so a rejected address is logged
                            // and skipped without stopping the rest.
                            try {
                                addAddress.addDnsServer(str20);
                                Log.d("ExampleNet-WireGuard", "Added DNS: " + str20);
                            } catch (Exception e2) {
                                Log.e("ExampleNet-WireGuard", "Failed to add DNS: " + str20, e2);
                            }
                        }
                        // The IPv4 default route sends all IPv4 traffic into the tunnel; the IPv6
                        // default route is tried separately, and a failure there only logs a
                        // warning.
                        addAddress.addRoute("0.0.0.0", 0);
                        Log.d("ExampleNet-WireGuard", "Added IPv4 route: 0.0.0.0/0");
                        try {
                            addAddress.addRoute("::", 0);
                            Log.d("ExampleNet-WireGuard", "Added IPv6 route: ::/0");
                        } catch (Exception e3) {
                            Log.w("ExampleNet-WireGuard", "IPv6 not supported");
                        }
                        addAddress.setMtu(1024);
                        // allowBypass lets apps choose to send their traffic outside the VPN.
                        addAddress.allowBypass();
                        // establish returns null when the app is not prepared for VPN or its
                        // permission was revoked, which is handled just below.
                        ParcelFileDescriptor establish = addAddress.establish();
                        wireGuardVpnService2.tunInterface = establish;
                        if (establish == null) {
                            wireGuardVpnService2.lastError = "Failed to establish VPN interface (builder.establish returned null)";
                            Log.e("ExampleNet-WireGuard", "Failed to establish VPN interface (builder.establish returned null)");
                            wireGuardVpnService2.stopSelf();
                            return Boolean.FALSE;
                        }
                        int fd = establish.getFd();
                        Log.d("ExampleNet-WireGuard", "VPN interface established successfully (TUN fd: " + fd + ")");
                        // When enabled is false the backend is never started, and control falls
                        // through to stopSelf and false with lastError still unset.
                        if (wireGuardVpnService2.enabled) {
                            // Holds a descriptor this method owns but has not yet handed to the
                            // backend; -1 means there is nothing to close.
                            int detachFd = -1;
                            try {
                                String buildWgConfig = wireGuardVpnService2.buildWgConfig(parseConfig);
                                Log.d("ExampleNet-WireGuard", "Starting WireGuard GoBackend...");
                                ParcelFileDescriptor parcelFileDescriptor = wireGuardVpnService2.tunInterface;
                                // detachFd takes the raw descriptor out of the
                                // ParcelFileDescriptor, and tunInterface is cleared so the field
                                // no longer refers to it.
                                detachFd = parcelFileDescriptor.detachFd();
                                wireGuardVpnService2.tunInterface = null;
                                // The backend's native turn-on is not public, so it is called through reflection
                                Method declaredMethod = GoBackend.class.getDeclaredMethod("wgTurnOn", String.class, int.class, String.class);
                                declaredMethod.setAccessible(true);
                                GoBackend goBackend = GoBackendHolder.goBackend;
                                Object objInvoke = declaredMethod.invoke(goBackend, "ExampleNet", Integer.valueOf(detachFd), buildWgConfig);
                                // Reset as soon as invoke returns, because the backend now holds
                                // the descriptor whatever handle it gives back; if invoke throws,
                                // the value stays set and the descriptor is closed below.
                                detachFd = -1;
                                int iIntValue = ((Integer) objInvoke).intValue();
                                wireGuardVpnService2.tunnelHandle = iIntValue;
                                // A non-negative handle means success; it is kept in tunnelHandle,
                                // which the next connect checks when deciding whether to tear down
                                // first.
                                if (iIntValue >= 0) {
                                    Log.d("ExampleNet-WireGuard", "✅ WireGuard GoBackend started successfully! Handle: " + iIntValue);
                                    wireGuardVpnService2.protectSockets();
                                    wireGuardVpnService2.tunnelActive = true;
                                    // tunnelActive is set before the foreground notification and
                                    // the stats poller start, and this is the only path that
                                    // returns true.
                                    wireGuardVpnService2.startForeground(1, wireGuardVpnService2.buildNotification(true));
                                    WireGuardVpnService.startStatsPoller(wireGuardVpnService2);
                                    return Boolean.TRUE;
                                }
                                // A negative handle is recorded with its code, and control falls
                                // through to stopSelf.
                                String str21 = "GoBackend.turnOn failed with code " + iIntValue;
                                wireGuardVpnService2.lastError = str21;
                                Log.e("ExampleNet-WireGuard", "❌ " + str21);
                            } catch (UnsatisfiedLinkError e4) {
                                String str22 = "WireGuard native library not available: " + e4.getMessage();
                                wireGuardVpnService2.lastError = str22;
                                Log.e("ExampleNet-WireGuard", "❌ " + str22);
                            } catch (Exception e5) {
                                String str23 = "WireGuard GoBackend exception: " + e5.getMessage();
                                wireGuardVpnService2.lastError = str23;
                                Log.e("ExampleNet-WireGuard", "❌ " + str23, e5);
                            }
                            // A descriptor detached above that never reached the backend is closed here.
                            if (detachFd >= 0) {
                                try {
                                    // adoptFd wraps the raw descriptor so that close releases it;
                                    // an error while closing is ignored.
                                    ParcelFileDescriptor.adoptFd(detachFd).close();
                                } catch (Exception ignored) {
                                }
                            }
                        }
                        // Backend failures and the case where enabled is false both end here.
                        wireGuardVpnService2.stopSelf();
                        return Boolean.FALSE;
                    }
                    // The message gives host, port and client IP as parsed, but for the two keys
                    // it tells only whether each is blank.
                    wireGuardVpnService2.lastError = "Invalid WireGuard config (host=" + wireGuardVpnService2.serverHost + " port=" + wireGuardVpnService2.port + " pubkeyBlank=" + StringsKt.isBlank(wireGuardVpnService2.serverPublicKey) + " privKeyBlank=" + StringsKt.isBlank(wireGuardVpnService2.clientPrivateKey) + " ip=" + wireGuardVpnService2.clientIp + ")";
                    Log.e("ExampleNet-WireGuard", wireGuardVpnService2.lastError);
                    wireGuardVpnService2.stopSelf();
                    return Boolean.FALSE;
                } catch (Exception e6) {
                    // Any exception thrown inside the try, from parsing through building the
                    // interface, is recorded with its message and ends the attempt the same way.
                    wireGuardVpnService2.lastError = "Exception: " + e6.getMessage();
                    Log.e("ExampleNet-WireGuard", "Failed to start VPN", e6);
                    wireGuardVpnService2.stopSelf();
                    return Boolean.FALSE;
                }
            }
        }
    }
}
