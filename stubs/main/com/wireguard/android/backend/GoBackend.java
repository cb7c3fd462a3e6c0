// Stand-in for WireGuard's GoBackend (not served here, and its native tunnel can't load on a JVM):
// a device that keeps the UAPI settings of each tunnel it turns on and answers them back in UAPI
// "get" form. It moves no packets, so its transfer counters and handshake time stay 0.
package com.wireguard.android.backend;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class GoBackend {
    private static final Map<Integer, List<String>> tunnels = new ConcurrentHashMap<>();
    private static final AtomicInteger nextHandle = new AtomicInteger();

    public GoBackend(Context context) {
    }

    // Returns a handle >= 0, or -1 for settings that are not valid UAPI for one peer.
    private static int wgTurnOn(String ifName, int tunFd, String settings) {
        List<String> kept = new ArrayList<>();
        boolean hasEndpoint = false;
        for (String line : settings.split("\n")) {
            if (line.isEmpty()) continue;
            int eq = line.indexOf('=');
            if (eq <= 0) return -1;
            String key = line.substring(0, eq);
            String value = line.substring(eq + 1);
            if ((key.equals("private_key") || key.equals("public_key")) && !value.matches("[0-9a-f]{64}")) return -1;
            if (key.equals("endpoint")) hasEndpoint = value.matches(".+:[0-9]+");
            if (!key.equals("replace_peers")) kept.add(line);
        }
        if (!hasEndpoint) return -1;
        int handle = nextHandle.getAndIncrement();
        tunnels.put(handle, kept);
        return handle;
    }

    private static String wgGetConfig(int handle) {
        List<String> kept = tunnels.get(handle);
        if (kept == null) return "";
        StringBuilder config = new StringBuilder();
        for (String line : kept) config.append(line).append('\n');
        config.append("rx_bytes=0\ntx_bytes=0\nlast_handshake_time_sec=0\nlast_handshake_time_nsec=0\n");
        return config.toString();
    }

    private static void wgTurnOff(int handle) {
        tunnels.remove(handle);
    }

    // The stand-in holds no socket of its own.
    private static int wgGetSocketV4(int handle) {
        return -1;
    }

    private static int wgGetSocketV6(int handle) {
        return -1;
    }
}
