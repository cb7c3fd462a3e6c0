/*
 * Polls WireGuard statistics for a WireGuardVpnService on a background thread. In mode 0 it loops
 * while service.tunnelActive is true. On each pass it fetches the tunnel's config text from the Go
 * backend through reflection, writes the parsed rx, tx and handshake values back into the
 * service's fields, and then sleeps 5 seconds. Checked exceptions leave run unwrapped through
 * sneakyThrow.
 */
package app.rentator;

import android.app.Service;
import android.util.Log;

import com.dravevik.dravevik_flutter.WireGuardVpnService;
import com.wireguard.android.backend.GoBackend;

import java.io.File;
import java.lang.reflect.Method;

import backend.GoBackendHolder;

/**
 * Background work for WireGuardVpnService. Mode 0 polls WireGuard stats,
 * any other mode runs the exit cleanup.
 */
public final class ServiceWorker implements Runnable {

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
                        // A negative handle means there is no tunnel to query, so polling stops
                        // even if tunnelActive is still true.
                        int handle = service.tunnelHandle;
                        if (handle < 0) break;

                        try {
                            // The method is looked up again on every pass; setAccessible lets
                            // invoke call it whether or not it is public.
                            Method getConfigMethod = GoBackend.class.getDeclaredMethod(
                                    "wgGetConfig", int.class
                            );
                            getConfigMethod.setAccessible(true);
                            // GoBackendHolder.goBackend is the receiver and the tunnel handle is the
                            // only argument. The result is cast to String.
                            Object result = getConfigMethod.invoke(GoBackendHolder.goBackend, handle);
                            String config = (String) result;

                            // All three values are parsed from the same config string, so they
                            // describe one snapshot of the tunnel.
                            service.rxBytes = WireGuardVpnService.parseStatValue(config, "rx_bytes");
                            service.txBytes = WireGuardVpnService.parseStatValue(config, "tx_bytes");
                            long lastHandshake = WireGuardVpnService.parseHandshakeTime(config);
                            service.lastHandshakeTime = lastHandshake;

                            Log.d(
                                    "AcmeTunnel-WireGuard",
                                    "WireGuard stats - Rx: " + service.rxBytes
                                            + " bytes, Tx: " + service.txBytes
                                            + " bytes, Handshake: " + lastHandshake
                            );
                        } catch (Exception e) {
                            // A failed poll is logged and skipped; the loop keeps running and
                            // tries again after the sleep.
                            Log.e("AcmeTunnel-WireGuard", "Error getting WireGuard stats", e);
                        }

                        // tunnelActive is rechecked only after the sleep, so clearing it can take
                        // up to 5000 ms to end the loop. An interrupt here throws
                        // InterruptedException to the outer catch.
                        Thread.sleep(5000L);
                    }
                    break;
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw keyword only satisfies the compiler.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as InterruptedException) unchanged out of run().
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any Throwable is thrown as-is without wrapping.
        throw (T) thrown;
    }
}
