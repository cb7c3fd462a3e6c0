package app.rentator;

import android.app.Service;
import android.util.Log;

import com.dravevik.dravevik_flutter.WireGuardVpnService;
import com.wireguard.android.backend.GoBackend;

import java.io.File;
import java.lang.reflect.Method;

import backend.BackendHolder;
import debuglog.DebugLog;

/**
 * Background work for WireGuardVpnService. Mode 0 polls WireGuard stats,
 * any other mode runs the exit cleanup.
 */
public final class ServiceWorker implements Runnable {

    /**
     * 0 polls stats. Any other value runs the exit cleanup.
     */
    public final int mode;
    public final WireGuardVpnService service;

    public ServiceWorker(WireGuardVpnService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        try {
            WireGuardVpnService service = this.service;
            switch (this.mode) {
                case 0:
                    /*
                     * Monitor thread — periodically fetches tx/rx stats from wireguard-android.
                     */
                    while (service.tunnelActive) {
                        // A negative handle ends monitoring, as does tunnelActive turning false.
                        int handle = service.tunnelHandle;
                        if (handle < 0) break;

                        try {
                            // The method is found by name through reflection with setAccessible. A
                            // rename or signature change in GoBackend shows up only as this logged
                            // exception on every poll, never as a compile error.
                            Method getConfigMethod = GoBackend.class.getDeclaredMethod(
                                    "wgGetConfig", int.class
                            );
                            getConfigMethod.setAccessible(true);
                            // BackendHolder.backend is the receiver and the tunnel handle is the
                            // only argument. The result is cast to String.
                            Object result = getConfigMethod.invoke(BackendHolder.backend, handle);
                            String config = (String) result;

                            service.rxBytes = WireGuardVpnService.parseConfigLong(config, "rx_bytes");
                            service.txBytes = WireGuardVpnService.parseConfigLong(config, "tx_bytes");
                            long lastHandshake = WireGuardVpnService.parseLastHandshakeTime(config);
                            service.lastHandshakeTime = lastHandshake;

                            Log.d(
                                    "AcmeTunnel-WireGuard",
                                    "WireGuard stats - Rx: " + service.rxBytes
                                            + " bytes, Tx: " + service.txBytes
                                            + " bytes, Handshake: " + lastHandshake
                            );
                        } catch (Exception e) {
                            Log.e("AcmeTunnel-WireGuard", "Error getting WireGuard stats", e);
                        }

                        // Stats refresh every 5 s. An interrupt during the sleep leaves run() as
                        // an InterruptedException, rethrown through sneakyThrow.
                        Thread.sleep(5000L);
                    }
                    break;
                default: {
                    /*
                     * Exit cleanup: stops proxies and foreground state, then stops the
                     * service and kills the process.
                     */
                    File debugFile = WireGuardVpnService.debugLogFile;
                    long cleanupStart = System.currentTimeMillis();
                    String status = "ok";
                    try {
                        try {
                            Thread.sleep(300L);

                            // The count is used only in the status string.
                            int removed = WireGuardVpnService.countStaleTunRules();

                            // Flush the default DNS resolver; failures are ignored.
                            try {
                                // timeout 2 caps ndc at 2 s and || true keeps the shell exit
                                // status zero. waitFor blocks until the shell ends.
                                Runtime.getRuntime()
                                        .exec(new String[]{"/system/bin/sh", "-c", "timeout 2 ndc resolver flushdefaultif 2>/dev/null || true"})
                                        .waitFor();
                            } catch (Exception ignored) {}

                            // Each step has its own catch so that one failure does not skip the
                            // steps after it.
                            try {
                                service.stopProxies();
                            } catch (Exception ignored) {}
                            try {
                                service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                            } catch (Exception ignored) {}

                            long elapsed = System.currentTimeMillis() - cleanupStart;
                            status = "ok(removed=" + removed + "," + elapsed + "ms)";
                            // Cleanup longer than 10 s is tagged slow, for example
                            // "slow(removed=3,12034ms)".
                            if (elapsed > 10000L) status = "slow(removed=" + removed + "," + elapsed + "ms)";
                        } catch (Exception e) {
                            status = "failed:" + e.getClass().getSimpleName();
                        }
                    } finally {
                        // This runs whether or not cleanup threw: log the status, stop the
                        // service, then kill the process.
                        DebugLog.log("🚪 Exit cleanup " + status + " — WireGuardVpnService.selfStop");
                        service.logExitCleanup(status);
                        try {
                            service.stopSelf();
                        } catch (Exception ignored) {}
                        try {
                            // The 300 ms pause comes before killProcess, which ends this process
                            // and every thread in it.
                            Thread.sleep(300L);
                            android.os.Process.killProcess(android.os.Process.myPid());
                        } catch (Exception ignored) {}
                    }
                    break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as InterruptedException) unchanged out of run().
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
