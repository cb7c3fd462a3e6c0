package app.vpn2;

import android.util.Log;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

import app.rentator.SocketProtectorAdapter;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class WireGuardProxy {
    /**
     * Keeps the disconnect listener from firing more than once for this instance.
     */
    public boolean disconnected;
    public final String host;
    public final Function0<Unit> listener;
    public final int port;
    public final SocketProtectorAdapter protector;
    public final AtomicBoolean running;
    /**
     * The port the OS assigned on bind; set once start() has bound the socket.
     */
    public int localUdpPort;
    public DatagramSocket udpSocket;
    public Thread udpThread;
    public InetSocketAddress udpPeer;
    public Socket tcpSocket;
    public Thread tcpThread;

    public WireGuardProxy(String host, int port, SocketProtectorAdapter protector, Function0<Unit> listener) {
        this.host = host;
        this.port = port;
        this.protector = protector;
        this.listener = listener;
        this.running = new AtomicBoolean(false);
    }

    public final boolean start() {
        int port = this.port;
        String host = this.host;
        AtomicBoolean running = this.running;
        // A second start while running is refused, so the sockets and threads are never replaced
        // underneath the live forwarders.
        if (running.get()) {
            Log.w("AppVpn-WireGuard", "Proxy already running");
            return false;
        }
        try {
            // Port 0 lets the OS pick a free port, which is then read back into localUdpPort.
            this.udpSocket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
            this.udpSocket.setReuseAddress(true);
            this.localUdpPort = this.udpSocket.getLocalPort();
            Log.d("AppVpn-WireGuard", "Local UDP socket bound to 127.0.0.1:" + this.localUdpPort);
            Throwable lastError = null;
            // Up to three connection attempts to the TCP endpoint.
            for (int attempt = 1; attempt < 4; attempt++) {
                try {
                    // Each attempt builds a new Socket, because the failed one is closed and a
                    // closed socket cannot connect again.
                    this.tcpSocket = new Socket();
                    this.tcpSocket.setTcpNoDelay(true);
                    this.tcpSocket.setKeepAlive(true);
                    // The protector's result is only logged; the connect goes ahead whether it
                    // returned true or false.
                    Log.d("AppVpn-WireGuard",
                            "TCP socket protect result: " + ((Boolean) this.protector.protectSocket(this.tcpSocket)).booleanValue()
                            + " (attempt " + attempt + "/3)");
                    // Worst case with three 5 s timeouts and two 800 ms pauses: 15 + 1.6 = 16.6 s
                    // before start() gives up.
                    this.tcpSocket.connect(new InetSocketAddress(host, port), 5000);
                } catch (Exception e) {
                    lastError = e;
                    Log.w("AppVpn-WireGuard", "TCP connect attempt " + attempt + " failed: " + e.getMessage());
                    try {
                        Socket socket = this.tcpSocket;
                        if (socket != null) {
                            socket.close();
                        }
                    } catch (Exception ignored) {
                    }
                    this.tcpSocket = null;
                    // No pause follows the third failure.
                    if (attempt < 3) {
                        Thread.sleep(800L);
                    }
                    continue;
                }
                Log.d("AppVpn-WireGuard", "TCP connected to " + host + ":" + port);
                // Set before the forwarders start, because each one loops only while running is
                // true.
                running.set(true);
                Thread udpToTcpThread = new Thread(new ForwarderTask(this, 0), "udp2tcp-forwarder");
                udpToTcpThread.start();
                this.udpThread = udpToTcpThread;
                Thread tcpToUdpThread = new Thread(new ForwarderTask(this, 1), "tcp2udp-forwarder");
                tcpToUdpThread.start();
                this.tcpThread = tcpToUdpThread;
                Log.d("AppVpn-WireGuard", "✅ Proxy started (UDP " + this.localUdpPort + " ↔ TCP " + host + ":" + port + ")");
                return true;
            }
            Log.e("AppVpn-WireGuard", "TCP connect failed after 3 attempts", lastError);
            stop();
            // stop() does nothing before running is set, so the bound UDP socket is closed here.
            if (this.udpSocket != null) {
                this.udpSocket.close();
            }
            return false;
        } catch (Exception e) {
            Log.e("AppVpn-WireGuard", "Failed to start proxy", e);
            // Reached on a bind failure or an interrupted sleep; stop() is a no-op here, since
            // running is still false.
            stop();
            if (this.udpSocket != null) {
                this.udpSocket.close();
            }
            return false;
        }
    }

    public final void stop() {
        // getAndSet makes the first caller the only one that tears down; calls from both
        // forwarders and from outside then collapse to one.
        if (this.running.getAndSet(false)) {
            Log.d("AppVpn-WireGuard", "Stopping proxy...");
            if (!this.disconnected) {
                this.disconnected = true;
                try {
                    // A throwing listener is logged and does not stop the rest of the teardown.
                    this.listener.invoke();
                } catch (Exception e) {
                    Log.e("AppVpn-WireGuard", "Error in onDisconnected callback", e);
                }
            }
            // Closing the sockets makes the forwarders' blocked receive and read calls throw, so
            // their loops end; an interrupt alone does not unblock socket I/O.
            try {
                DatagramSocket datagramSocket = this.udpSocket;
                if (datagramSocket != null) {
                    datagramSocket.close();
                }
            } catch (Exception ignored) {
            }
            try {
                Socket socket = this.tcpSocket;
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception ignored) {
            }
            this.udpSocket = null;
            this.tcpSocket = null;
            try {
                // Each thread is interrupted and then joined for up to 1 s, so this part waits at
                // most about 2 s.
                if (this.udpThread != null) {
                    Thread thread = this.udpThread;
                    thread.interrupt();
                }
                if (this.udpThread != null) {
                    Thread thread = this.udpThread;
                    thread.join(1000);
                }
            } catch (Exception ignored) {
            }
            try {
                if (this.tcpThread != null) {
                    Thread thread = this.tcpThread;
                    thread.interrupt();
                }
                if (this.tcpThread != null) {
                    Thread thread = this.tcpThread;
                    thread.join(1000);
                }
            } catch (Exception ignored) {
            }
            this.udpThread = null;
            this.tcpThread = null;
            Log.d("AppVpn-WireGuard", "Proxy stopped");
        }
    }
}
