/*
 * Hosts the Flutter UI and wires three method channels (VPN, browser, webview) to
 * VpnMethodCallHandler instances that call back into this activity. It also finishes the VPN
 * permission round trip: onActivityResult takes the stored config and result and either starts a
 * VpnCoroutine on the IO dispatcher or answers with an error. The static HTTP helpers send GET and
 * POST requests over a connected WiFi or mobile network picked by getUnderlyingNetwork, so that
 * traffic can skip the VPN tunnel. Each helper returns a map with the status code, the body and
 * whether a bypass network was used.
 */
package com.dravevik.dravevik_flutter;

import kotlin.io.CloseableKt;

import app.vpn.VpnCoroutine;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;

import io.flutter.plugin.common.MethodChannel;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlin.Pair;

import app.vpn2.VpnMethodCallHandler;
import app.vpn2.VpnServiceConnection;

import backend.GoBackendHolder;

import com.wireguard.android.backend.GoBackend;

import kotlin.collections.MapsKt;

public final class MainActivity extends FlutterActivity {
    /**
     * Channel names must match the strings the Dart side uses, because MethodChannel routes calls
     * by exact name.
     */
    public final String vpnChannel;
    public final String browserChannel;
    public final String webviewChannel;

    public final String logTag;

    /**
     * Request code that onActivityResult matches to recognise the VPN permission prompt's answer.
     */
    public final int VPN_PERMISSION_REQUEST_CODE;
    public static final int DEFAULT_VALUE;

    /**
     * Together with serviceBound, read in onDestroy to stop the tunnel and unbind before the
     * activity goes away.
     */
    public WireGuardVpnService vpnService;
    public boolean serviceBound;

    /**
     * Flutter reply held across the permission prompt; onActivityResult reads it, clears it and
     * answers it.
     */
    public MethodChannel.Result pendingResult;

    public boolean vpnRunning;

    /**
     * Tunnel config held with pendingResult while the permission prompt is open; it is consumed in
     * the same step.
     */
    public String pendingConfig;

    /**
     * The connection receives this activity, so the service binding can report back to it.
     */
    public final VpnServiceConnection serviceConnection;

    static {
        DEFAULT_VALUE = 0;
    }

    public MainActivity() {
        super();
        this.vpnChannel = "com.dravevik.app/vpn";
        this.browserChannel = "com.dravevik.app/browser";
        this.webviewChannel = "com.dravevik.app/webview";

        this.logTag = "DraveVik-MainActivity";
        this.VPN_PERMISSION_REQUEST_CODE = 1001;
        this.serviceConnection = new VpnServiceConnection(this);
    }

    /**
     * Registers one handler per channel: 0 serves the browser channel, 1 the webview channel and
     * 2 the VPN calls. The one GoBackend is created here, before any call can need it.
     */
    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        if (GoBackendHolder.goBackend == null) {
            GoBackendHolder.goBackend = new GoBackend(getApplicationContext());
        }
        // All three channels share one messenger, so the three handlers are registered on the same
        // engine.
        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        new MethodChannel(messenger, vpnChannel).setMethodCallHandler(new VpnMethodCallHandler(this, 2));
        new MethodChannel(messenger, browserChannel).setMethodCallHandler(new VpnMethodCallHandler(this, 0));
        new MethodChannel(messenger, webviewChannel).setMethodCallHandler(new VpnMethodCallHandler(this, 1));
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both pending fields are copied and then cleared before use, so one permission result is
        // answered at most once and a later callback finds nothing to reuse.
        if (requestCode == VPN_PERMISSION_REQUEST_CODE) {
            String config = pendingConfig;
            MethodChannel.Result result = pendingResult;
            pendingConfig = null;
            pendingResult = null;

            // Starting the tunnel needs all three: a stored config, a waiting reply and RESULT_OK.
            // The coroutine runs in a new IO scope that is not tied to this activity's lifecycle.
            if (config != null && result != null && resultCode == RESULT_OK) {
                BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new VpnCoroutine(this, config, result, null));
            } else if (result != null) {
                result.error("VPN_PERMISSION_DENIED", "VPN permission denied", null);
            }
        }
    }

    @Override
    public final void onDestroy() {
        // The tunnel is stopped before unbinding, while the service reference is still held.
        if (serviceBound) {
            WireGuardVpnService service = vpnService;
            if (service != null) {
                service.stopTunnel();
            }

            unbindService(serviceConnection);
            serviceBound = false;
        }

        super.onDestroy();
    }

    /**
     * Depth-first search in child order that returns the first WebView found. It returns the view
     * itself if it is a WebView, and null when the tree has none.
     */
    public static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = group.getChildAt(i);
                WebView result = findWebView(child);
                if (result != null) return result;
            }
        }
        return null;
    }

    // Prefers a connected WiFi network, then a mobile one, so requests can bypass the VPN.
    public final Network getUnderlyingNetwork() {
        String tag = logTag;
        try {
            // If the cast or the lookup fails, the catch below logs it and returns null, so
            // callers fall back to the default route.
            Object systemService = getSystemService("connectivity");
            ConnectivityManager connectivityManager = (ConnectivityManager) systemService;

            // 1 and 0 are ConnectivityManager.TYPE_WIFI and TYPE_MOBILE. Only the first connected
            // network of each kind is used.
            Network[] wifiNetworks = getNetworksByType(connectivityManager, 1);
            if (wifiNetworks.length != 0) {
                Log.d(tag, "Using WiFi network for VPN bypass");
                return wifiNetworks[0];
            }

            Network[] mobileNetworks = getNetworksByType(connectivityManager, 0);
            if (mobileNetworks.length != 0) {
                Log.d(tag, "Using mobile network for VPN bypass");
                return mobileNetworks[0];
            }

            Log.w(tag, "No WiFi/mobile network found for VPN bypass");
            return null;
        } catch (Exception e) {
            Log.e(tag, "Error getting underlying network: " + e.getMessage());
            return null;
        }
    }

    /**
     * Compares the legacy NetworkInfo type with the given constant and keeps connected networks
     * only. It never returns null; with no match the array is empty.
     */
    public static Network[] getNetworksByType(ConnectivityManager connectivityManager, int transportType) {
        ArrayList<Network> result = new ArrayList<>();

        try {
            Network[] networks = connectivityManager.getAllNetworks();

            for (Network network : networks) {
                NetworkInfo info = connectivityManager.getNetworkInfo(network);

                if (info != null && info.getType() == transportType && info.isConnected()) {
                    result.add(network);
                }
            }
        } catch (Exception e) {
            // Ignore errors and return the networks collected so far
        }

        return result.toArray(new Network[0]);
    }

    /**
     * Returns statusCode, body and bypassedVpn. bypassedVpn is true only when a WiFi or mobile
     * network was found. Connection and read failures reach the caller after the connection is
     * disconnected.
     */
    public static final Map<String, Object> httpGet(MainActivity activity, String url, Map<String, String> headers) throws IOException {
        Network underlyingNetwork = activity.getUnderlyingNetwork();
        URL requestUrl = new URL(url);
        // Network.openConnection binds the socket to that network, which is how the request goes
        // around the VPN. Without a network the system default route is used.
        URLConnection openConnection = underlyingNetwork != null ? underlyingNetwork.openConnection(requestUrl) : requestUrl.openConnection();
        HttpURLConnection httpURLConnection = (HttpURLConnection) openConnection;
        Map<String, Object> mapOf;
        try {
            httpURLConnection.setRequestMethod("GET");
            // Ten-second limits for connecting and for each read.
            httpURLConnection.setConnectTimeout(10000);
            httpURLConnection.setReadTimeout(10000);
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                httpURLConnection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            // getResponseCode sends the request and waits for the status line; it is the first
            // point where network errors surface.
            int responseCode = httpURLConnection.getResponseCode();
            StringBuilder sb = new StringBuilder();
            // Only 200–299 use the normal stream. For example, 204 reads getInputStream, while 404
            // or 500 read getErrorStream.
            InputStream inputStream = 200 <= responseCode && responseCode < 300 ? httpURLConnection.getInputStream() : httpURLConnection.getErrorStream();
            // A non-2xx response without a body has no error stream; it reads as an empty body.
            if (inputStream == null) {
                inputStream = new ByteArrayInputStream(new byte[0]);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            try {
                while (true) {
                    String readLine = reader.readLine();
                    if (readLine == null) {
                        break;
                    }
                    // readLine drops line terminators, so the lines join without separators: a
                    // body of "a\nb" comes back as "ab".
                    sb.append(readLine);
                }
            } catch (Throwable error) {
                // closeFinally closes the reader and attaches any close failure to the original
                // error, which is then rethrown.
                CloseableKt.closeFinally(reader, error);
                throw error;
            }
            reader.close();
            mapOf = MapsKt.mapOf(new Pair("statusCode", Integer.valueOf(responseCode)), new Pair("body", sb.toString()), new Pair("bypassedVpn", Boolean.valueOf(underlyingNetwork != null)));
        } catch (Throwable error) {
            // Every failure path disconnects before rethrowing, and the success path disconnects
            // after the map is built.
            httpURLConnection.disconnect();
            throw error;
        }
        httpURLConnection.disconnect();
        return mapOf;
    }

    /**
     * Builds the same result map as httpGet. The body is written before the response is read,
     * because getResponseCode commits the request.
     */
    public static final Map<String, Object> httpPost(MainActivity activity, String url, String body, Map<String, String> headers) throws IOException {
        Network underlyingNetwork = activity.getUnderlyingNetwork();
        URL requestUrl = new URL(url);
        URLConnection openConnection = underlyingNetwork != null ? underlyingNetwork.openConnection(requestUrl) : requestUrl.openConnection();
        HttpURLConnection httpURLConnection = (HttpURLConnection) openConnection;
        Map<String, Object> mapOf;
        try {
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setConnectTimeout(10000);
            httpURLConnection.setReadTimeout(10000);
            httpURLConnection.setDoInput(true);
            boolean contentTypeSet = false;
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                String key = entry.getKey();
                httpURLConnection.setRequestProperty(key, entry.getValue());
                // Matching ignores case, so a caller's "content-type" also stops the default
                // header from being added.
                if (StringsKt.equals(key, "Content-Type", true)) {
                    contentTypeSet = true;
                }
            }
            // A null body sends no output stream. An empty string still opens one and writes zero
            // bytes.
            if (body != null) {
                httpURLConnection.setDoOutput(true);
                // The JSON default applies only when the caller gave no Content-Type and the body
                // is not empty. For example, body "{}" with no headers is sent as
                // application/json; charset=UTF-8.
                if (!contentTypeSet && body.length() > 0) {
                    httpURLConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                }
                OutputStream outputStream = httpURLConnection.getOutputStream();
                try {
                    // Always encoded as UTF-8, which matches the charset in the default header.
                    byte[] bytes = body.getBytes(Charsets.UTF_8);
                    outputStream.write(bytes);
                } catch (Throwable error) {
                    CloseableKt.closeFinally(outputStream, error);
                    throw error;
                }
                outputStream.close();
            }
            int responseCode = httpURLConnection.getResponseCode();
            StringBuilder sb = new StringBuilder();
            InputStream inputStream = 200 <= responseCode && responseCode < 300 ? httpURLConnection.getInputStream() : httpURLConnection.getErrorStream();
            // A non-2xx response without a body has no error stream; it reads as an empty body.
            if (inputStream == null) {
                inputStream = new ByteArrayInputStream(new byte[0]);
            }
            // Response decoding uses the platform default charset, not the one in the response
            // headers.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            try {
                while (true) {
                    String readLine = reader.readLine();
                    if (readLine == null) {
                        break;
                    }
                    sb.append(readLine);
                }
            } catch (Throwable error) {
                CloseableKt.closeFinally(reader, error);
                throw error;
            }
            reader.close();
            mapOf = MapsKt.mapOf(new Pair("statusCode", Integer.valueOf(responseCode)), new Pair("body", sb.toString()), new Pair("bypassedVpn", Boolean.valueOf(underlyingNetwork != null)));
        } catch (Throwable error) {
            httpURLConnection.disconnect();
            throw error;
        }
        httpURLConnection.disconnect();
        return mapOf;
    }
}
