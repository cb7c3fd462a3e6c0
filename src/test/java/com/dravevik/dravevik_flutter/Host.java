/*
 * Drives MainActivity the way Android and the Dart side would, for tests and for the line-based
 * session. start makes VpnService.prepare report the permission as held, builds and resumes the
 * activity, creates the service and routes binds to that service's binder. run parses a line and
 * either handles a host command itself or hands the call to call. call sends the call and then
 * pumps the main looper, answering any VPN consent prompt, until a reply lands in replies.
 */
package com.dravevik.dravevik_flutter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The host around MainActivity, as Android and Flutter's Dart side would be: Robolectric creates,
 * starts and resumes the activity, builds WireGuardVpnService where Android would create and bind
 * it, and delivers the Dart side's calls to the channels that configureFlutterEngine registered.
 */
public final class Host {
    public final MainActivity activity;
    public final WireGuardVpnService service;
    /**
     * Set by the host showWebView line and null until then.
     */
    public WebView webView;
    /** Every reply the last call got, in order; a handler must give exactly one. */
    public final List<String> replies = new ArrayList<>();
    /**
     * The answer to give the next VPN consent prompt, or null when none is pending;
     * answerPermissionPrompt uses it once and clears it.
     */
    private Boolean permissionAnswer;

    private Host(MainActivity activity, WireGuardVpnService service) {
        this.activity = activity;
        this.service = service;
    }

    /** The app starts with the VPN permission held; requireVpnPermission takes it away once. */
    public static Host start() {
        // A null prepare result makes VpnService.prepare report the permission as already held, so
        // connect needs no prompt until requireVpnPermission changes this.
        ShadowVpnService.setPrepareResult(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WireGuardVpnService service = Robolectric.buildService(WireGuardVpnService.class).create().get();
        Application app = RuntimeEnvironment.getApplication();
        // Routes the activity's bindService for WireGuardVpnService to this very service's binder,
        // so the service field is the instance MainActivity talks to.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WireGuardVpnService.class), service.onBind(new Intent(app, WireGuardVpnService.class)));
        return new Host(activity, service);
    }

    /**
     * Runs one input line: "<channel> <method> [JSON arguments]", or one of the host's own lines,
     * "host vpnPermission granted|denied" (the next connect needs the permission and the system's
     * prompt answers so) and "host showWebView" (a WebView in the activity's content).
     */
    public String run(String line) throws Exception {
        // The limit of 3 keeps spaces inside the JSON whole: vpn updateEndpointPort {"port": 1234}
        // splits into vpn, updateEndpointPort and {"port": 1234}.
        String[] parts = line.trim().split(" ", 3);
        if (parts[0].equals("host")) {
            if (parts[1].equals("showWebView")) {
                webView = new WebView(activity);
                activity.addContentView(webView, new ViewGroup.LayoutParams(-1, -1));
                return "ok";
            }
            if (parts[1].equals("vpnPermission") && parts.length == 3) {
                // Any word other than granted counts as denied.
                requireVpnPermission(parts[2].equals("granted"));
                return "ok";
            }
            return "unknown host line: " + line;
        }
        if (parts.length < 2) {
            return "expected: <channel> <method> [JSON arguments]";
        }
        // Without a third part the method gets null arguments; nextValue reads one JSON value, so
        // a bare quoted string or a number works as well as an object.
        Object arguments = parts.length == 3 ? fromJson(new JSONTokener(parts[2]).nextValue()) : null;
        return call(parts[0], parts[1], arguments);
    }

    public void requireVpnPermission(boolean granted) {
        // A non-null prepare result makes VpnService.prepare return this intent, so MainActivity
        // must start it for a result before it can connect.
        ShadowVpnService.setPrepareResult(new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog"));
        permissionAnswer = granted;
    }

    /** Sends one call to a channel and idles the main looper until its reply comes. */
    public String call(String channel, String method, Object arguments) throws InterruptedException {
        // Clearing first means replies holds only this call's answers.
        replies.clear();
        MethodChannel.Result result = new MethodChannel.Result() {
            @Override
            public void success(Object value) {
                reply("success " + value);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply("error " + errorCode + " " + errorMessage);
            }

            @Override
            public void notImplemented() {
                reply("notImplemented");
            }
        };
        activity.getFlutterEngine().getDartExecutor().send("com.dravevik.app/" + channel, new MethodCall(method, arguments), result);
        // Each pass idles the main looper so posted handler work runs, answers a consent prompt
        // the activity may have started, and sleeps briefly so other threads can reply; after 60
        // seconds the loop gives up.
        long deadline = System.currentTimeMillis() + 60_000;
        while (firstReply() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            answerPermissionPrompt();
            Thread.sleep(10);
        }
        // One more idle after the first reply lets any second reply land in replies, where tests
        // check that a handler replied exactly once.
        shadowOf(Looper.getMainLooper()).idle();
        String first = firstReply();
        // The text no reply marks a timeout.
        return first != null ? first : "no reply";
    }

    /**
     * Synchronized so that a reply given on another thread is seen by the test thread polling
     * firstReply.
     */
    private synchronized void reply(String text) {
        replies.add(text);
    }

    private synchronized String firstReply() {
        return replies.isEmpty() ? null : replies.get(0);
    }

    private void answerPermissionPrompt() {
        // Only an activity started for a result counts as the prompt, and it is answered once;
        // after that permissionAnswer is null and later prompts stay unanswered.
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        if (prompt != null && permissionAnswer != null) {
            // Clearing the prepare result first makes the permission count as held from here on,
            // whichever answer is given, so the permission is taken away only once.
            ShadowVpnService.setPrepareResult(null);
            // Delivers RESULT_OK or RESULT_CANCELED to the activity with the prompt's own intent,
            // as Android does after the user answers.
            shadowOf(activity).receiveResult(prompt.intent, permissionAnswer ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            permissionAnswer = null;
        }
    }

    /**
     * Turns an org.json tree into the plain Map, List and scalar values a method call carries,
     * recursing into objects and arrays. LinkedHashMap keeps the order that keys() gives, and
     * JSONObject.NULL becomes null, so {"a":[1,null]} yields a map from a to the list 1, null.
     */
    private static Object fromJson(Object json) throws Exception {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
