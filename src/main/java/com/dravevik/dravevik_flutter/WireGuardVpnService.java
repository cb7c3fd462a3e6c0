/*
 * Runs a WireGuard tunnel as an Android VpnService: parseConfig turns wg-quick style text into a
 * flat key map, buildWgConfig turns that map into the key=value text for the GoBackend, and
 * stopTunnel takes everything down again on revoke or destroy. Backend calls (wgGetSocketV4,
 * wgGetSocketV6, wgTurnOff, wgGetConfig) are reached by reflection on the shared instance in
 * GoBackendHolder and are keyed by tunnelHandle, where -1 means no tunnel. Tunnel state sits in
 * public mutable fields that stopTunnel resets. An optional TCP proxy can carry the tunnel
 * traffic, and stopTunnel stops it before turning the backend off.
 */
package com.dravevik.dravevik_flutter;

import kotlin.Unit;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.rentator.ServiceWorker;

import app.rentator.SocketProtectorAdapter;

import backend.GoBackendHolder;

import com.wireguard.android.backend.GoBackend;

import android.util.ArraySet;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import java.util.Map;

import app.vpn2.VpnBinder;
import app.vpn2.WireGuardProxy;



/**
 * Static helpers such as startTcpProxy and parseConfig take the service as their first argument
 * instead of using this.
 */
public final class WireGuardVpnService extends VpnService {
    public final boolean enabled = true;
    /**
     * Returned by onBind for every bind whose action is not the VpnService interface action.
     */
    public final VpnBinder binder = new VpnBinder(this);
    public ParcelFileDescriptor tunInterface;
    /**
     * Backend tunnel handle; protectSockets and the turn-off step in stopTunnel skip work while it
     * is negative, and stopTunnel sets it back to -1 even when turning off fails.
     */
    public int tunnelHandle = -1;
    /**
     * Cleared first in stopTunnel; buildNotification keeps the notification ongoing while it is
     * set.
     */
    public boolean tunnelActive;
    /**
     * Used in the endpoint line of buildWgConfig and in the connected notification text.
     */
    public String serverHost = "";

    public int port;
    public String serverPublicKey = "";
    public String clientPrivateKey = "";
    public String clientIp = "";
    /**
     * Traffic and handshake counters; stopTunnel zeroes all three, and the parse helpers below
     * return 0 when a value is absent.
     */
    public long rxBytes;
    public long txBytes;
    public long lastHandshakeTime;
    /**
     * Set by startTcpProxy when the proxy cannot be started.
     */
    public String lastError;
    /**
     * Replaced by a new empty map at the end of stopTunnel.
     */
    public Map<String, String> state = MapsKt.emptyMap();
    public WireGuardProxy tcpProxy;

    /**
     * Zero is Base64.DEFAULT, the flag set used by decodeKey.
     */
    public static final int defaultFlags = 0;

    static {
        // Runs once when the class is loaded; a load failure is only logged, so the class still
        // loads.
        try {
            System.loadLibrary("wg-go");
            Log.d("DraveVik-WireGuard", "✅ WireGuard native library loaded");
        } catch (UnsatisfiedLinkError e) {
            Log.e("DraveVik-WireGuard", "❌ Failed to load WireGuard native library: " + e.getMessage());
        }
    }

    /**
     * Returns the number after the first last_handshake_time_sec key, for example
     * "last_handshake_time_sec = 42" gives 42; a missing key or digits too long for a long
     * (toLongOrNull gives null) give 0.
     */
    public static long parseHandshakeTime(String stats) {
        Matcher matcher = Pattern.compile("last_handshake_time_sec\\s*=\\s*(\\d+)").matcher(stats);
        // find(0) resets the matcher and searches from the start of the text.
        Matcher matchResult = !matcher.find(0) ? null : matcher;
        if (matchResult != null) {
            String digits = matchResult.group(1);
            if (digits != null) {
                Long value = StringsKt.toLongOrNull(digits);
                if (value != null) {
                    return value.longValue();
                }
            }
        }
        return 0L;
    }

    /**
     * Same lookup as parseHandshakeTime for any key, e.g. key "rx_bytes" on
     * "rx_bytes=1024\ntx_bytes=2048" returns 1024. The key is used as a raw regex fragment without
     * anchoring, so regex characters in it keep their meaning and a key that ends another key's
     * name can match that other key.
     */
    public static long parseStatValue(String stats, String key) {
        Matcher matcher = Pattern.compile(key.concat("\\s*=\\s*(\\d+)")).matcher(stats);
        Matcher matchResult = !matcher.find(0) ? null : matcher;
        if (matchResult != null) {
            String digits = matchResult.group(1);
            if (digits != null) {
                Long value = StringsKt.toLongOrNull(digits);
                if (value != null) {
                    return value.longValue();
                }
            }
        }
        return 0L;
    }

    /**
     * getClass serves only as a null check, throwing NullPointerException for a null service
     * before the thread is built.
     */
    public static final void startStatsPoller(WireGuardVpnService wireGuardVpnService) {
        wireGuardVpnService.getClass();
        // The worker gets the service and 0; the thread is named so it can be told apart in thread
        // dumps.
        Thread thread = new Thread(new ServiceWorker(wireGuardVpnService, 0));
        thread.setName("DraveVik-StatsPoller");
        thread.start();
    }

    /**
     * Returns true and stores the proxy in tcpProxy only when start succeeds; both a false start
     * and an exception leave tcpProxy untouched, set lastError and return false.
     */
    public static final boolean startTcpProxy(WireGuardVpnService wireGuardVpnService, String host, int port) {
        wireGuardVpnService.getClass();
        try {
            // The adapter wraps the service so the proxy's sockets can be protected from the VPN
            // routing.
            WireGuardProxy proxy = new WireGuardProxy(host, port, new SocketProtectorAdapter(wireGuardVpnService, 1), () -> {
                // The callback captures nothing, so a dropped TCP connection can only be logged.
                Log.w("DraveVik-WireGuard", "TCP proxy disconnected");
                return Unit.INSTANCE;
            });
            if (!proxy.start()) {
                wireGuardVpnService.lastError = "TCP proxy failed to start";
                return false;
            }
            wireGuardVpnService.tcpProxy = proxy;
            Log.d("DraveVik-WireGuard", "✅ TCP proxy started (local UDP:" + "0" + " -> " + host + ":" + port + " TCP)");
            return true;
        } catch (Exception e) {
            Log.e("DraveVik-WireGuard", "Failed to start TCP proxy", e);
            wireGuardVpnService.lastError = "TCP proxy error: " + e.getMessage();
            return false;
        }
    }

    /**
     * Accepts only keys that Base64-decode to exactly 32 bytes, so a 44 character padded string
     * passes and gives 64 hex characters. An empty or missing key decodes to 0 bytes and throws;
     * malformed Base64 makes Base64.decode itself throw IllegalArgumentException.
     */
    public static String decodeKey(String key) {
        byte[] decode = Base64.decode(key, defaultFlags);

        int length = decode.length;
        if (length != 32) {
            throw new IllegalArgumentException("Invalid WireGuard key length");
        }

        // Hex-encode the 32 key bytes for the GoBackend configuration
        return ArraysKt.joinToString(decode, "", "", "", -1, "", b -> String.format("%02x", b));
    }

    /**
     * The endpoint comes from serverHost and port, not from the map. Keys missing from the map
     * are treated as empty strings.
     */
    public final String buildWgConfig(LinkedHashMap linkedHashMap) {
        String rawPrivateKey = (String) linkedHashMap.get("clientPrivateKey");
        if (rawPrivateKey == null) {
            rawPrivateKey = "";
        }
        // A missing key ends up as an empty string here, so decodeKey throws and no config is
        // built.
        String privateKey = decodeKey(rawPrivateKey);
        String rawPublicKey = (String) linkedHashMap.get("serverPublicKey");
        if (rawPublicKey == null) {
            rawPublicKey = "";
        }
        String publicKey = decodeKey(rawPublicKey);
        StringBuilder endpointBuilder = new StringBuilder();
        endpointBuilder.append(this.serverHost);
        endpointBuilder.append(":");
        endpointBuilder.append(this.port);
        String endpoint = endpointBuilder.toString();
        Integer parsedKeepalive;
        // Defaults to 25 seconds when keepalive is absent or is not an integer, e.g. "abc" keeps
        // 25 while "15" gives 15.
        int keepalive = 25;
        String keepaliveText = (String) linkedHashMap.get("keepalive");
        if (keepaliveText != null && (parsedKeepalive = StringsKt.toIntOrNull(keepaliveText)) != null) {
            keepalive = parsedKeepalive;
        }
        String allowedIpsText = (String) linkedHashMap.get("allowedIPs");
        List list;
        if (allowedIpsText != null) {
            List<String> parts = (List<String>) StringsKt.split(allowedIpsText, new String[]{","}, false, 0);
            ArrayList<String> trimmed = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(parts, 10));
            for (String part : parts) {
                trimmed.add(StringsKt.trim(part).toString());
            }
            ArrayList<String> nonEmpty = new ArrayList<>();
            for (String ip : trimmed) {
                if (ip.length() > 0) {
                    nonEmpty.add(ip);
                }
            }
            list = nonEmpty;
        } else {
            list = CollectionsKt.listOf("0.0.0.0/0");
        }
        // public_key opens the peer block, so endpoint, allowed_ip and keepalive lines must come
        // after it, while private_key and replace_peers belong before it at device level.
        StringBuilder configBuilder = new StringBuilder();
        configBuilder.append("private_key=" + privateKey);
        configBuilder.append("\n");
        configBuilder.append("replace_peers=true\n");
        configBuilder.append("public_key=" + publicKey);
        configBuilder.append("\n");
        configBuilder.append("endpoint=" + endpoint);
        configBuilder.append("\n");
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            configBuilder.append("allowed_ip=" + ((String) iterator.next()));
            configBuilder.append("\n");
        }
        configBuilder.append("persistent_keepalive_interval=" + keepalive);
        configBuilder.append("\n");
        String config = configBuilder.toString();

        Log.d("DraveVik-WireGuard", "=== GOING TO SEND TO GoBackend ===");
        // The hex private key is swapped for a placeholder before logging.
        Log.d("DraveVik-WireGuard", config.replace("private_key=" + privateKey, "private_key=<redacted>"));
        Log.d("DraveVik-WireGuard", "==================================");

        return config;
    }

    /**
     * Builds the foreground notification by hand with Notification.Builder; the connecting flag
     * picks title and text, and a tap reopens the app's launch activity.
     */
    public final Notification buildNotification(boolean connecting) {
        Intent launchIntentForPackage = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntentForPackage != null) {
            launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        // FLAG_IMMUTABLE is required for PendingIntents when targeting API 31 and later;
        // FLAG_UPDATE_CURRENT refreshes an existing intent with the same request code 0.
        PendingIntent activity = PendingIntent.getActivity(this, 0, launchIntentForPackage,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String titleText = connecting ? "DraveVik Connecting..." : "DraveVik Connected";
        CharSequence title = titleText;
        String bodyText = connecting ? "Establishing secure tunnel..." : "Connected to " + this.serverHost;
        CharSequence text = bodyText;

        // These lists are never filled in this method, so the loops over them below never reach
        // their throw statements.
        ArrayList actions = new ArrayList();
        ArrayList persons = new ArrayList();
        ArrayList invisibleActions = new ArrayList();
        Notification notification = new Notification();
        notification.when = System.currentTimeMillis();
        notification.audioStreamType = -1;
        ArrayList people = new ArrayList();

        // Title and text are capped at 5120 characters
        if (titleText.length() > 5120) {
            title = titleText.subSequence(0, 5120);
        }
        if (bodyText.length() > 5120) {
            text = bodyText.subSequence(0, 5120);
        }

        // A platform drawable, so no app resource is needed for the small icon.
        notification.icon = android.R.drawable.ic_menu_info_details;

        // Ongoing while connecting or while the tunnel is active
        boolean isOngoing = connecting;
        // Flag 2 is FLAG_ONGOING_EVENT; it is set while connecting or while the tunnel is active,
        // making the notification non-dismissible.
        if (isOngoing || tunnelActive) {
            notification.flags |= 2;
        } else {
            notification.flags &= ~2;
        }

        // Only alert once
        notification.flags |= 8;

        new ArrayList();
        Bundle bundle3 = new Bundle();

        Notification.Builder builder4;
        // From API 26 the builder needs a channel id; older releases use the channel-less
        // constructor.
        if (Build.VERSION.SDK_INT >= 26) {
            builder4 = new Notification.Builder(this, "dravevik_vpn_channel");
        } else {
            builder4 = new Notification.Builder(this);
        }

        builder4.setWhen(notification.when);
        builder4.setSmallIcon(notification.icon, notification.iconLevel);
        builder4.setContent(notification.contentView);
        builder4.setTicker(notification.tickerText, null);
        builder4.setVibrate(notification.vibrate);
        builder4.setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS);
        builder4.setOngoing((notification.flags & 2) != 0);
        builder4.setOnlyAlertOnce((notification.flags & 8) != 0);
        builder4.setAutoCancel((notification.flags & 16) != 0);
        builder4.setDefaults(notification.defaults);
        builder4.setContentTitle(title);
        builder4.setContentText(text);
        builder4.setContentInfo(null);
        builder4.setContentIntent(activity);
        builder4.setDeleteIntent(notification.deleteIntent);
        builder4.setFullScreenIntent(null, (notification.flags & 128) != 0);
        builder4.setNumber(0);
        builder4.setProgress(0, 0, false);
        builder4.setLargeIcon((Icon) null);
        builder4.setSubText(null);
        builder4.setUsesChronometer(false);
        // -1 is PRIORITY_LOW, which pre-channel releases use to rank the notification.
        builder4.setPriority(-1);

        Iterator actionIterator = actions.iterator();
        if (actionIterator.hasNext()) {
            actionIterator.next().getClass();
            throw new ClassCastException();
        }

        builder4.setShowWhen(true);
        builder4.setLocalOnly(false);
        builder4.setGroup(null);
        builder4.setSortKey(null);
        builder4.setGroupSummary(false);
        builder4.setCategory(null);
        builder4.setColor(0);
        builder4.setVisibility(0);
        builder4.setPublicVersion(null);
        builder4.setSound(notification.sound, notification.audioAttributes);

        // Before API 28 people are added as strings; with both lists empty the merge leaves people
        // empty and no addPerson call happens.
        if (Build.VERSION.SDK_INT < 28) {
            // Merge persons and people into one list without duplicates
            ArrayList resolvedPersons = new ArrayList(persons.size());
            Iterator personIterator = persons.iterator();
            if (personIterator.hasNext()) {
                personIterator.next().getClass();
                throw new ClassCastException();
            }
            int capacity = resolvedPersons.size() + people.size();
            ArraySet merged = new ArraySet(capacity);
            merged.addAll(resolvedPersons);
            merged.addAll(people);
            people = new ArrayList(merged);
        }
        if (!people.isEmpty()) {
            for (Object person : people) {
                builder4.addPerson((String) person);
            }
        }

        Bundle carExtras;
        // Car extras are only built when there are invisible actions; here there are none, so
        // setExtras receives null.
        if (invisibleActions.size() > 0) {
            carExtras = new Bundle();
            Bundle carBundle = carExtras.getBundle("android.car.EXTENSIONS");
            if (carBundle == null) {
                carBundle = new Bundle();
            }
            Bundle carBundleCopy = new Bundle(carBundle);
            Bundle invisibleBundle = new Bundle();
            if (invisibleActions.size() > 0) {
                Integer.toString(0);
                if (invisibleActions.get(0) == null) {
                    new Bundle();
                    throw null;
                }
                throw new ClassCastException();
            }
            carBundle.putBundle("invisible_actions", invisibleBundle);
            carBundleCopy.putBundle("invisible_actions", invisibleBundle);
            carExtras.putBundle("android.car.EXTENSIONS", carBundle);
            bundle3.putBundle("android.car.EXTENSIONS", carBundleCopy);
        } else {
            carExtras = null;
        }
        builder4.setExtras(carExtras);

        builder4.setRemoteInputHistory((CharSequence[]) null);
        // Since the channel id is not empty, sound, defaults, lights and vibration are cleared on
        // API 26 and later, leaving alerting to the channel settings.
        if (Build.VERSION.SDK_INT >= 26) {
            builder4.setBadgeIconType(0);
            builder4.setSettingsText(null);
            builder4.setShortcutId(null);
            builder4.setTimeoutAfter(0);
            builder4.setGroupAlertBehavior(0);

            if (!TextUtils.isEmpty("dravevik_vpn_channel")) {
                builder4.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
            }
        }

        if (Build.VERSION.SDK_INT >= 28) {
            Iterator personIterator = persons.iterator();
            if (personIterator.hasNext()) {
                personIterator.next().getClass();
                throw new ClassCastException();
            }
        }

        if (Build.VERSION.SDK_INT >= 29) {
            builder4.setAllowSystemGeneratedContextualActions(true);
            builder4.setBubbleMetadata(null);
        }

        // Both branches call build, so the result does not depend on the API level.
        if (Build.VERSION.SDK_INT >= 26) {
            notification = builder4.build();
        } else {
            notification = builder4.build();
        }

        return notification;
    }

    /**
     * The tunnel is not stopped here; removing the task only logs before delegating.
     */
    @Override
    public final void onTaskRemoved(Intent intent) {
        Log.w("DraveVik-WireGuard", "Task removed by user — keeping VPN service alive");
        super.onTaskRemoved(intent);
    }

    /**
     * The tunnel is torn down before the platform finishes the revocation, so the backend and TUN
     * descriptor are released.
     */
    @Override
    public final void onRevoke() {
        Log.w("DraveVik-WireGuard", "VPN service revoked by system");
        stopTunnel();
        super.onRevoke();
    }

    /**
     * The system binds with the VpnService interface action and must get the platform binder; all
     * other callers get the app's own binder. getClass throws for a null intent.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        intent.getClass();
        if (Intrinsics.areEqual(intent.getAction(), "android.net.VpnService")) {
            return super.onBind(intent);
        }
        return this.binder;
    }

    /**
     * stopTunnel runs before super so the backend and TUN interface are closed while the service
     * still exists.
     */
    @Override
    public final void onDestroy() {
        stopTunnel();
        super.onDestroy();
    }

    /**
     * Looks up the backend's IPv4 and IPv6 socket descriptors for the current handle and passes
     * each to protect, which keeps that socket's traffic outside the VPN so tunnel packets do not
     * loop back into the tunnel. Each family has its own try block, so a failure on one still lets
     * the other be protected; descriptors of 0 or less are skipped.
     */
    public final void protectSockets() {
        GoBackend goBackend = GoBackendHolder.goBackend;
        int handle = this.tunnelHandle;
        if (handle >= 0) {
            try {
                Class[] paramTypes = {Integer.TYPE};
                Method declaredMethod = GoBackend.class.getDeclaredMethod("wgGetSocketV4", paramTypes);
                declaredMethod.setAccessible(true);
                // The int handle is boxed into the varargs array; the Integer cast below fails
                // with an exception if the backend returns a non-integer.
                Object invoke = declaredMethod.invoke((Object) goBackend, handle);

                invoke.getClass();
                int socketFd = ((Integer) invoke).intValue();
                if (socketFd > 0) {
                    boolean result = protect(socketFd);
                    Log.d("DraveVik-WireGuard", "Protect IPv4 socket fd=" + socketFd + ", result=" + result);
                }
            } catch (Exception e) {
                Log.w("DraveVik-WireGuard", "Failed to protect IPv4 socket", e);
            }

            try {
                Object[] args = new Object[1];
                int currentHandle = this.tunnelHandle;
                Class[] paramTypes = {Integer.TYPE};
                Method declaredMethod = GoBackend.class.getDeclaredMethod("wgGetSocketV6", paramTypes);
                declaredMethod.setAccessible(true);
                args[0] = Integer.valueOf(currentHandle);
                Object invoke = declaredMethod.invoke((Object) goBackend, args);

                invoke.getClass();
                int socketFd = ((Integer) invoke).intValue();
                if (socketFd > 0) {
                    boolean result = protect(socketFd);
                    Log.d("DraveVik-WireGuard", "Protect IPv6 socket fd=" + socketFd + ", result=" + result);
                }
            } catch (Exception e) {
                Log.w("DraveVik-WireGuard", "Failed to protect IPv6 socket", e);
            }
        }
    }

    /**
     * Tears down in a fixed order: mark inactive, stop the TCP proxy, turn off the backend tunnel,
     * close the TUN descriptor, leave the foreground, report lost connectivity, wait for the
     * backend to drop its peer, then zero the counters. Every step has its own catch, so one
     * failure does not skip the rest; calling it with nothing running only logs and resets state.
     */
    public final void stopTunnel() {
        try {
            Log.d("DraveVik-WireGuard", "Stopping VPN tunnel...");
            this.tunnelActive = false;

            try {
                WireGuardProxy wireGuardProxy = this.tcpProxy;
                if (wireGuardProxy != null) {
                    wireGuardProxy.stop();
                }
                Log.d("DraveVik-WireGuard", "TCP proxy stopped");
            } catch (Exception e) {
                Log.w("DraveVik-WireGuard", "Error stopping TCP proxy", e);
            }
            // Cleared even if stop threw, so a later call does not stop the same proxy again.
            this.tcpProxy = null;

            // Kept for the teardown check below, which must query the tunnel being turned off.
            int stoppedHandle = this.tunnelHandle;
            if (this.tunnelHandle >= 0) {
                try {
                    Log.d("DraveVik-WireGuard", "Stopping WireGuard GoBackend...");
                    GoBackend goBackend = GoBackendHolder.goBackend;
                    Object[] args = {Integer.valueOf(this.tunnelHandle)};
                    Class[] paramTypes = {Integer.TYPE};
                    Method declaredMethod = GoBackend.class.getDeclaredMethod("wgTurnOff", paramTypes);
                    declaredMethod.setAccessible(true);
                    declaredMethod.invoke(goBackend, args);
                    // Reset on success and on failure alike, so the handle is never turned off
                    // twice.
                    this.tunnelHandle = -1;
                    Log.d("DraveVik-WireGuard", "✅ WireGuard GoBackend stopped");
                } catch (Exception e) {
                    Log.e("DraveVik-WireGuard", "Error stopping WireGuard GoBackend", e);
                    this.tunnelHandle = -1;
                }
            }

            try {
                ParcelFileDescriptor parcelFileDescriptor = this.tunInterface;
                if (parcelFileDescriptor != null) {
                    parcelFileDescriptor.close();
                }
                // Set to null in both paths so the descriptor is not closed twice.
                this.tunInterface = null;
                Log.d("DraveVik-WireGuard", "VPN TUN interface closed");
            } catch (Exception e) {
                Log.e("DraveVik-WireGuard", "Error closing VPN interface", e);
                this.tunInterface = null;
            }

            try {
                // 1 is STOP_FOREGROUND_REMOVE, which also removes the notification.
                stopForeground(1);
            } catch (Exception e) {
                Log.e("DraveVik-WireGuard", "Error stopping foreground", e);
            }

            try {
                // A null network means the default network; any failure here is ignored because
                // the report is only a hint to the system.
                Object systemService = getSystemService("connectivity");
                systemService.getClass();
                ((ConnectivityManager) systemService).reportNetworkConnectivity(null, false);
            } catch (Exception e) {
            }

            // Wait until the backend no longer reports a peer
            int attempt = 0;
            // Polls the backend config up to 11 times with 100 ms between queries, so the wait is
            // at most about 1.1 s: attempt 0 queries, sleeps, and so on until attempt reaches 11
            // and the loop gives up. A reflection or backend exception also ends the wait.
            while (true) {
                if (attempt >= 11) {
                    Log.w("DraveVik-WireGuard", "⚠️ Teardown verification timed out — proceeding anyway");
                    break;
                }
                try {
                    // The tunnel turned off above is queried. When there was none, this
                    // query falls back to handle 0.
                    int handle = stoppedHandle;
                    if (handle < 0) {
                        handle = 0;
                    }
                    Class[] paramTypes = {Integer.TYPE};
                    Method declaredMethod = GoBackend.class.getDeclaredMethod("wgGetConfig", paramTypes);
                    declaredMethod.setAccessible(true);
                    Object invoke = declaredMethod.invoke((Object) GoBackendHolder.goBackend, handle);
                    invoke.getClass();
                    String config = (String) invoke;

                    // A blank config or one without any public_key line counts as no peer
                    // remaining.
                    if (StringsKt.isBlank(config) || !StringsKt.contains(config, "public_key", false)) {
                        Log.d("DraveVik-WireGuard", "✅ Teardown verified: no WireGuard peer (attempt " + (attempt + 1) + ")");
                        break;
                    }
                } catch (Exception e) {
                    break;
                }
                // Thread.sleep can throw InterruptedException, which reaches the outer catch and
                // is rethrown unchanged through sneakyThrow.
                Thread.sleep(100);
                attempt++;
            }

            this.state = MapsKt.emptyMap();
            this.rxBytes = 0;
            this.txBytes = 0;
            this.lastHandshakeTime = 0;
            Log.d("DraveVik-WireGuard", "✅ VPN tunnel fully stopped (verified)");
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, possibly with a
     * null intent; this method does not read the intent and does not start a tunnel.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("DraveVik-WireGuard", "onStartCommand — service started/restarted, START_STICKY");
        return START_STICKY;
    }

    /**
     * Reads the config line by line, remembering the last bracketed header as the current section;
     * key=value lines are stored under fixed map names only for known keys of [Interface] and
     * [Peer], matched exactly and case-sensitively. Unknown keys are ignored and a repeated key
     * overwrites the earlier value.
     */
    public static final LinkedHashMap parseConfig(WireGuardVpnService wireGuardVpnService, String config) {
        wireGuardVpnService.getClass();
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        String section = "";
        for (String rawLine : (List<String>) StringsKt.split(config, new String[]{"\n"}, false, 0)) {
            String line = StringsKt.trim(rawLine).toString();
            // Any line starting with "[" and ending with "]" switches the section, so an unknown
            // header makes the following keys ignored.
            if (StringsKt.startsWith(line, "[", false) && line.endsWith("]")) {
                section = line;
            } else if (StringsKt.startsWith(line, "#TCPMode=", false)) {
                List tcpParts = StringsKt.split(StringsKt.trim(StringsKt.substringAfter(line, "#TCPMode=", line)).toString(), new String[]{":"}, false, 0);
                if (tcpParts.size() >= 2) {
                    linkedHashMap.put("tcpHost", tcpParts.get(0));
                    linkedHashMap.put("tcpPort", tcpParts.get(1));
                    linkedHashMap.put("useTcp", "true");
                }
            } else if (StringsKt.contains(line, "=", false) && !StringsKt.startsWith(line, "#", false)) {
                // Limit 2 splits only at the first "=", so Base64 padding survives: "PrivateKey =
                // abc=" gives key "PrivateKey" and value "abc=".
                List keyValue = StringsKt.split(line, new String[]{"="}, false, 2);
                String key = StringsKt.trim((String) keyValue.get(0)).toString();
                String value = StringsKt.trim((String) keyValue.get(1)).toString();
                if (Intrinsics.areEqual(section, "[Interface]")) {
                    // Each hash test is confirmed with equals, so only the exact keys Address,
                    // PrivateKey and DNS are stored.
                    int hashCode = key.hashCode();
                    if (hashCode != 67849) {
                        if (hashCode != 117393916) {
                            if (hashCode == 516961236 && key.equals("Address")) {
                                linkedHashMap.put("clientIp", value);
                            }
                        } else if (key.equals("PrivateKey")) {
                            linkedHashMap.put("clientPrivateKey", value);
                        }
                    } else if (key.equals("DNS")) {
                        linkedHashMap.put("dns", value);
                    }
                } else if (Intrinsics.areEqual(section, "[Peer]")) {
                    switch (key) {
                        case "AllowedIPs":
                            linkedHashMap.put("allowedIPs", value);
                            break;
                        case "Endpoint":
                            // "host:51820" gives serverHost "host" and serverPort "51820"; without
                            // a colon only serverHost is stored.
                            List endpointParts = StringsKt.split(value, new String[]{":"}, false, 0);
                            linkedHashMap.put("serverHost", endpointParts.get(0));
                            if (endpointParts.size() > 1) {
                                linkedHashMap.put("serverPort", endpointParts.get(1));
                                break;
                            } else {
                                break;
                            }
                        case "PersistentKeepalive":
                            linkedHashMap.put("keepalive", value);
                            break;
                        case "PublicKey":
                            linkedHashMap.put("serverPublicKey", value);
                            break;
                    }
                }
            }
        }
        return linkedHashMap;
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
