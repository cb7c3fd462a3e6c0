/*
 * Runs one UDP-to-TCP bridge. start binds a loopback UDP socket on a port the system picks,
 * connects a protected TCP socket to host:port in up to three attempts, and then launches two
 * RentaTorForwarder threads that copy packets in each direction. The running flag is shared by all
 * three threads: start sets it only after TCP connects, the forwarder loops run while it is true,
 * and stop clears it first so that only one caller performs teardown. localSocket, tcpSocket and
 * peerAddress are read by the forwarder threads, and the listener is invoked at most once when the
 * session stops.
 */
package app.rentator;

import android.util.Log;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * ═══════════════════════════════════════════════════════════════
 *  UDP → TCP Proxy for WireGuard
 * ═══════════════════════════════════════════════════════════════
 *
 * Bridges a local UDP socket to a TCP connection:
 *
 *   local UDP peer ──UDP──► 127.0.0.1:localPort ──TCP+framing──► host:port
 *
 * Framing format (TCP stream):
 *   [2 bytes big-endian length][N bytes payload]
 *   ...repeated for each WireGuard packet
 */
public final class ProxySession {

    public final String host;
    public final int port;
    /**
     * protector is called on each fresh TCP socket before it connects; listener is the disconnect
     * callback run from stop.
     */
    public final SocketProtectorAdapter protector;
    public final Function0<Unit> listener;

    // ── Mutable state ────────────────────────────────────────────
    public final AtomicBoolean running = new AtomicBoolean(false);

    /** Local UDP socket bound to 127.0.0.1. */
    public DatagramSocket localSocket;

    /** TCP socket to the remote server. */
    public Socket tcpSocket;

    /** The local UDP port of the proxy. */
    public int localPort;

    /** Address of the local UDP peer (captured on first UDP packet). */
    public InetSocketAddress peerAddress;

    /** Background threads for bidirectional forwarding. */
    public Thread udpThread;
    /**
     * Both threads are interrupted and joined for up to 1000 ms each in stop, then cleared.
     */
    public Thread tcpThread;

    /** Set once the disconnect callback has been invoked. */
    public boolean disconnected;

    /**
     * Only stores its arguments; no socket is opened until start.
     */
    public ProxySession(String host, int port, SocketProtectorAdapter protector, Function0<Unit> listener) {
        this.host = host;
        this.port = port;
        this.protector = protector;
        this.listener = listener;
    }

    /**
     * Start the proxy. Binds the local UDP socket, connects TCP with retries
     * and starts both forwarder threads.
     */
    public final boolean start() {
        String targetHost = this.host;
        int targetPort = this.port;

        // A second start on a live session returns false without touching the existing sockets.
        if (this.running.get()) {
            Log.w("AcmeTunnel-WireGuard", "Proxy already running");
            return false;
        }

        try {
            // Create local UDP socket bound to loopback
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            // Port 0 asks the system for a free ephemeral port. Reading getLocalPort afterwards
            // gives the real number, which the local UDP peer must send to.
            DatagramSocket datagramSocket = new DatagramSocket(0, loopback);
            this.localSocket = datagramSocket;
            datagramSocket.setReuseAddress(true);
            this.localPort = this.localSocket.getLocalPort();
            Log.d("AcmeTunnel-WireGuard", "Local UDP socket bound to 127.0.0.1:" + this.localPort);

            // Connect TCP to the server with retry
            Exception lastError = null;
            Log.i("AcmeTunnel-WireGuard", "🔌 Connecting TCP to " + targetHost + ":" + targetPort + " (3 attempts, 5s timeout each)");
            // Three attempts with a 5000 ms connect timeout and an 800 ms pause between them, with
            // none after the last. A host that never answers therefore costs about 3 × 5000 + 2 ×
            // 800 = 16,600 ms before start gives up.
            for (int attempt = 1; attempt <= 3; attempt++) {
                long attemptStart = System.currentTimeMillis();
                try {
                    Socket newSocket = new Socket();
                    // The socket is stored before connecting so the catch block below can close a
                    // half-opened socket from a failed attempt.
                    this.tcpSocket = newSocket;
                    newSocket.setTcpNoDelay(true);
                    Socket socket = this.tcpSocket;
                    socket.setKeepAlive(true);

                    // Protect TCP socket from VPN routing
                    boolean protectResult = ((Boolean) this.protector.protectSocket(socket)).booleanValue();
                    Log.d("AcmeTunnel-WireGuard", "TCP socket protect result: " + protectResult + " (attempt " + attempt + "/3)");

                    Log.i("AcmeTunnel-WireGuard", "⏱ TCP connect attempt " + attempt + "/3: " + targetHost + ":" + targetPort + " ...");
                    // connect throws SocketTimeoutException after 5000 ms, or an IOException on
                    // refusal. Both land in the catch below and count as one failed attempt.
                    socket.connect(new InetSocketAddress(targetHost, targetPort), 5000);

                    long elapsed = System.currentTimeMillis() - attemptStart;
                    Log.i("AcmeTunnel-WireGuard", "✅ TCP connect attempt " + attempt + "/3 SUCCESS (" + elapsed + "ms) -> " + targetHost + ":" + targetPort);
                    // Clearing lastError marks success for the check after the loop.
                    lastError = null;
                    break;
                } catch (Exception e) {
                    lastError = e;
                    long elapsed = System.currentTimeMillis() - attemptStart;
                    String errClass = lastError.getClass().getSimpleName();
                    String errMsg = lastError.getMessage();
                    Log.w("AcmeTunnel-WireGuard", "❌ TCP connect attempt " + attempt + "/3 FAILED (" + elapsed + "ms): " + errClass + ": " + errMsg);
                    try {
                        Socket socket = this.tcpSocket;
                        if (socket != null) {
                            socket.close();
                        }
                    } catch (Exception ignored) {
                    }
                    // A failed attempt leaves no socket in the field for the next attempt, the
                    // forwarders or stop.
                    this.tcpSocket = null;
                    if (attempt < 3) {
                        Log.d("AcmeTunnel-WireGuard", "Waiting 800ms before retry...");
                        // An interrupt during this sleep throws InterruptedException out of the
                        // catch block, which skips any remaining attempts and reaches the outer
                        // catch.
                        Thread.sleep(800L);
                    }
                }
            }
            Exception error = lastError;
            if (error != null) {
                Log.e("AcmeTunnel-WireGuard", "TCP connect FAILED after 3 attempts to " + targetHost + ":" + targetPort + " — " + error.getClass().getSimpleName() + ": " + error.getMessage());
                stop();
                // stop() does nothing before running is set, so the bound UDP socket is closed here.
                if (this.localSocket != null) {
                    this.localSocket.close();
                }
                return false;
            }
            Log.d("AcmeTunnel-WireGuard", "TCP connected to " + targetHost + ":" + targetPort);

            // running must be true before the threads start, because each forwarder loop checks it
            // first and would exit immediately otherwise.
            this.running.set(true);
            // Mode 0 reads local UDP and writes framed packets to TCP; mode 1 reads frames from
            // TCP and sends them to the captured peer.
            Thread udpThread = new Thread(new RentaTorForwarder(this, 0), "udp2tcp-forwarder");
            udpThread.start();
            this.udpThread = udpThread;
            Thread tcpThread = new Thread(new RentaTorForwarder(this, 1), "tcp2udp-forwarder");
            tcpThread.start();
            this.tcpThread = tcpThread;

            Log.d("AcmeTunnel-WireGuard", "✅ Proxy started (UDP " + this.localPort + " ↔ TCP " + targetHost + ":" + targetPort + ")");
            return true;
        } catch (Exception e) {
            // Reached when, for example, binding fails or the retry sleep is interrupted. The
            // cleanup matches the connect-failure path above.
            Log.e("AcmeTunnel-WireGuard", "Failed to start proxy", e);
            stop();
            if (this.localSocket != null) {
                this.localSocket.close();
            }
            return false;
        }
    }

    /**
     * Stop the proxy. Closes sockets to unblock any pending I/O, then joins threads.
     */
    public final void stop() {
        // getAndSet makes teardown run once. The forwarder threads call stop from their finally
        // blocks, and whichever caller flips the flag first does the work while the rest return
        // here.
        if (!this.running.getAndSet(false)) {
            return;
        }
        Log.d("AcmeTunnel-WireGuard", "Stopping proxy...");

        // disconnected keeps the callback to at most one call, even across later start/stop cycles
        // of the same object. A throwing listener is logged and teardown still continues.
        if (!this.disconnected) {
            this.disconnected = true;
            try {
                this.listener.invoke();
            } catch (Exception e) {
                Log.e("AcmeTunnel-WireGuard", "Error in onDisconnected callback", e);
            }
        }

        // Closing both sockets is what unblocks receive and read in the forwarder threads. They
        // then see running false, skip their error logging, and exit.
        try {
            DatagramSocket datagramSocket = this.localSocket;
            if (datagramSocket != null) datagramSocket.close();
        } catch (Exception ignored) {
        }
        try {
            Socket socket = this.tcpSocket;
            if (socket != null) socket.close();
        } catch (Exception ignored) {
        }
        this.localSocket = null;
        this.tcpSocket = null;

        try {
            Thread thread = this.udpThread;
            if (thread != null) thread.interrupt();
            thread = this.udpThread;
            // Each join waits at most 1000 ms, so stop can block for about 2 s in total if neither
            // thread finishes.
            if (thread != null) thread.join(1000L);
        } catch (Exception ignored) {
        }
        try {
            Thread thread = this.tcpThread;
            if (thread != null) thread.interrupt();
            thread = this.tcpThread;
            if (thread != null) thread.join(1000L);
        } catch (Exception ignored) {
        }
        this.udpThread = null;
        this.tcpThread = null;

        Log.d("AcmeTunnel-WireGuard", "Proxy stopped");
    }
}
