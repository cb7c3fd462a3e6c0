package app.rentator;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import f4.DisconnectListener;
import g5.a_2;
import g5.g_2;
import kotlin.Unit;

/**
 * UDP to TLS+WebSocket (WSS) tunnel proxy.
 * Flow:
 * 1. Bind a local UDP socket on a random port.
 * 2. Connect a TLS socket to the wss:// server.
 * 3. Perform a WebSocket HTTP upgrade handshake over the TLS socket.
 * 4. Forward UDP↔WS (client→server) and WS↔UDP (server→client) bi-directionally.
 */
public final class WsTunnel {

    private static final String TAG = "DraveVik-WireGuard";

    public final String host;
    public final int port;
    public final String path;
    public final SocketProtectorAdapter socketProtector;
    public final DisconnectListener listener;
    public final AtomicBoolean running;
    public DatagramSocket udpSocket;
    public SSLSocket tlsSocket;
    public InetSocketAddress remoteAddress;
    public int localPort;

    public WsTunnel(String host, int port, String path, SocketProtectorAdapter socketProtector, DisconnectListener listener) {
        this.host = host;
        this.port = port;
        this.path = path;
        this.socketProtector = socketProtector;
        this.listener = listener;
        this.running = new AtomicBoolean(false);
        // The 65536 size here must match the literal capacity used in fillBuffer.
        this.buffer = new byte[65536];
    }

    public boolean disconnectNotified = false;
    public Thread udpToWsThread;
    public Thread wsToUdpThread;

    public final byte[] buffer;
    public int bufferedBytes = 0;

    public final int getLocalPort() {
        return localPort;
    }

    /**
     * Start the proxy. Expects the remote WebSocket gateway to be reachable.
     * Connects via TLS + WebSocket (WSS) to the gateway.
     * @return true if connected successfully
     */
    public final boolean start() {
        if (running.get()) {
            Log.w(TAG, "Proxy already running");
            return false;
        }

        try {
            // Bind local UDP socket on loopback
            udpSocket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
            udpSocket.setReuseAddress(true);
            // Port 0 asks the OS for a free port. The chosen port is read back so callers can send
            // to it through getLocalPort.
            localPort = udpSocket.getLocalPort();
            Log.d(TAG, "Local UDP socket bound to 127.0.0.1:" + localPort);

            int maxAttempts = 3;
            int retryDelayMs = 800;
            int connectTimeoutMs = 5000;
            Exception lastError = null;

            Log.i(TAG, "🔌 Connecting TLS+WS to " + host + ":" + port + path
                    + " (" + maxAttempts + " attempts, " + (connectTimeoutMs / 1000) + "s timeout each)");

            // The connect timeout bounds only the TCP connect. The worst case is three attempts
            // plus two 800 ms pauses.
            for (int attempt = 1; attempt <= maxAttempts; attempt++) {
                long attemptStart = System.currentTimeMillis();
                Socket rawSocket = null;
                try {
                    // Create TLS socket (wraps raw TCP with SSL)
                    SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                    
                    // Create a plain TCP socket first for protection
                    rawSocket = new Socket();
                    rawSocket.setTcpNoDelay(true);
                    rawSocket.setKeepAlive(true);
                    
                    // Protection is requested on the raw socket before connect, so it applies to
                    // the TCP connection that TLS then wraps. The result is unboxed, so a null
                    // return throws NullPointerException, and that attempt counts as failed.
                    boolean protectResult = (Boolean) socketProtector.protectSocket(rawSocket);
                    Log.d(TAG, "TLS socket protect result: " + protectResult + " (attempt " + attempt + "/" + maxAttempts + ")");

                    Log.i(TAG, "⏱ TLS connect attempt " + attempt + "/" + maxAttempts
                            + ": " + host + ":" + port + " ...");

                    // Wrap the protected socket with TLS
                    rawSocket.connect(new java.net.InetSocketAddress(host, port), connectTimeoutMs);
                    // autoClose is true, so closing this SSL socket also closes rawSocket. Passing
                    // host lets the TLS layer use it for SNI and certificate checks, even though
                    // the TCP connection was made first.
                    SSLSocket sslSocket = (SSLSocket) factory.createSocket(rawSocket, host, port, true);
                    sslSocket.startHandshake();
                    tlsSocket = sslSocket;

                    // Perform WebSocket HTTP upgrade handshake
                    if (!performHandshake(tlsSocket)) {
                        throw new RuntimeException("WebSocket handshake failed");
                    }

                    long elapsed = System.currentTimeMillis() - attemptStart;
                    Log.i(TAG, "✅ TLS+WS attempt " + attempt + "/" + maxAttempts
                            + " SUCCESS (" + elapsed + "ms) -> " + host + ":" + port + path);
                    // Cleared on success, so the check after the loop sees an error only when
                    // every attempt failed.
                    lastError = null;
                    break;

                } catch (Exception e) {
                    lastError = e;
                    long elapsed = System.currentTimeMillis() - attemptStart;
                    Log.w(TAG, "❌ TLS+WS attempt " + attempt + "/" + maxAttempts
                            + " FAILED (" + elapsed + "ms): "
                            + e.getClass().getSimpleName() + ": " + e.getMessage());

                    try {
                        if (tlsSocket != null) tlsSocket.close();
                        // An attempt that failed before tlsSocket was set still holds its TCP socket.
                        if (rawSocket != null) rawSocket.close();
                    } catch (Exception ignored) {}
                    tlsSocket = null;

                    if (attempt < maxAttempts) {
                        Log.d(TAG, "Waiting " + retryDelayMs + "ms before retry...");
                        // An interrupt here propagates to the outer catch, and start returns
                        // false.
                        Thread.sleep(retryDelayMs);
                    }
                }
            }

            if (lastError != null || tlsSocket == null) {
                Log.e(TAG, "TLS+WS connect FAILED after " + maxAttempts + " attempts to "
                        + host + ":" + port
                        + " — " + (lastError != null ? lastError.getClass().getSimpleName() : null)
                        + ": " + (lastError != null ? lastError.getMessage() : null));
                stop();
                // stop() does nothing before running is set, so the bound UDP socket is closed here.
                if (udpSocket != null) udpSocket.close();
                return false;
            }

            // Set only after a working TLS+WS connection and before the forwarders start.
            running.set(true);

            // Reset the buffer
            bufferedBytes = 0;

            // Start forwarding threads (0 = UDP to WS, 1 = WS to UDP)
            udpToWsThread = new Thread(
                    new WebSocketForwarder(this, 0),
                    "udp2ws-forwarder");
            udpToWsThread.start();

            wsToUdpThread = new Thread(
                    new WebSocketForwarder(this, 1),
                    "ws2udp-forwarder");
            wsToUdpThread.start();

            Log.d(TAG, "✅ Proxy started (UDP " + localPort + " ↔ TLS+WS " + host + ":" + port + path + ")");
            return true;

        } catch (Exception e) {
            Log.e(TAG, "Failed to start proxy", e);
            stop();
            if (udpSocket != null) udpSocket.close();
            return false;
        }
    }

    /**
     * Stop the proxy and all forwarding threads.
     */
    public final void stop() {
        // getAndSet lets only one caller run the shutdown. Later calls, and calls made while the
        // proxy never reached running, return here.
        if (!running.getAndSet(false)) return;

        Log.d(TAG, "Stopping proxy...");

        // The listener fires at most once for the lifetime of this instance, even if start and
        // stop are repeated.
        if (!disconnectNotified) {
            disconnectNotified = true;
            try {
                listener.onDisconnected();
            } catch (Exception e) {
                Log.e(TAG, "Error in onDisconnected callback", e);
            }
        }

        // Sockets are closed before the interrupts because threads blocked in socket reads do not
        // react to interrupt. Closing the socket makes those reads throw instead.
        try {
            if (udpSocket != null) udpSocket.close();
        } catch (Exception ignored) {}
        try {
            if (tlsSocket != null) tlsSocket.close();
        } catch (Exception ignored) {}

        udpSocket = null;
        tlsSocket = null;

        try {
            if (udpToWsThread != null) {
                udpToWsThread.interrupt();
                // Each join waits at most 1 s, so stop cannot hang on a stuck thread.
                udpToWsThread.join(1000);
            }
        } catch (Exception ignored) {}

        try {
            if (wsToUdpThread != null) {
                wsToUdpThread.interrupt();
                wsToUdpThread.join(1000);
            }
        } catch (Exception ignored) {}

        udpToWsThread = null;
        wsToUdpThread = null;

        Log.d(TAG, "Proxy stopped");
    }

    // -------------------------------------------------------------------------
    // WebSocket handshake
    // -------------------------------------------------------------------------

    /**
     * Perform a WebSocket HTTP upgrade handshake over the given TLS socket.
     * Returns true if the server responded with HTTP 101 (Switching Protocols).
     */
    public final boolean performHandshake(SSLSocket socket) throws IOException {
        // Generate random Sec-WebSocket-Key
        java.security.SecureRandom random = new java.security.SecureRandom();
        // RFC 6455 requires a 16-byte random nonce. Base64 of 16 bytes gives a 24-character key.
        byte[] keyBytes = new byte[16];
        random.nextBytes(keyBytes);
        String key = android.util.Base64.encodeToString(keyBytes, android.util.Base64.NO_WRAP);

        // Build handshake request
        String host = this.host;
        int port = this.port;
        String path = this.path;

        StringBuilder request = new StringBuilder();
        request.append("GET ").append(path).append(" HTTP/1.1\r\n");
        request.append("Host: ").append(host).append(":").append(port).append("\r\n");
        request.append("Upgrade: websocket\r\n");
        request.append("Connection: Upgrade\r\n");
        request.append("Sec-WebSocket-Key: ").append(key).append("\r\n");
        request.append("Sec-WebSocket-Version: 13\r\n");
        request.append("\r\n");

        OutputStream out = socket.getOutputStream();
        InputStream in = socket.getInputStream();

        byte[] requestBytes = request.toString().getBytes(a_2.b);
        out.write(requestBytes);
        out.flush();

        // Read response headers until \r\n\r\n
        StringBuilder response = new StringBuilder();
        byte[] singleByte = new byte[1];
        boolean headersComplete = false;
        // Bytes are read one at a time and reading stops at the blank line that ends the headers.
        // This leaves any following WebSocket frame bytes unread in the stream for readFrame.
        while (in.read(singleByte) > 0) {
            response.append((char) singleByte[0]);
            if (g_2.N(response, "\r\n\r\n")) {
                headersComplete = true;
                break;
            }
            // Caps the header read at 16384 chars, so a server that never sends the terminator
            // cannot grow this without limit.
            if (response.length() > 16384) {
                Log.e(TAG, "WS handshake: response too large");
                return false;
            }
        }

        if (!headersComplete) {
            Log.e(TAG, "WS handshake: connection closed during response read");
            return false;
        }

        String responseText = response.toString();

        // Check for 101 in the response
        if (!g_2.K(responseText, "101", false)) {
            Log.e(TAG, "WS handshake: server did not return 101. Response: "
                    + g_2.g0(responseText, 200));
            return false;
        }

        // Check for Upgrade: websocket (case-insensitive)
        if (!g_2.K(responseText, "Upgrade: websocket", true)
                && !g_2.K(responseText, "upgrade: websocket", true)) {
            Log.e(TAG, "WS handshake: server did not upgrade to websocket");
            return false;
        }

        // Any extra data after headers goes into our receive buffer
        int headerEndIdx = g_2.Q(responseText, "\r\n\r\n", 0, false, 6) + 4;
        if (headerEndIdx < responseText.length()) {
            byte[] extraBytes = responseText.substring(headerEndIdx).getBytes(a_2.b);
            System.arraycopy(extraBytes, 0, buffer, 0, extraBytes.length);
            bufferedBytes = extraBytes.length;
        }

        return true;
    }

    // -------------------------------------------------------------------------
    // WebSocket framing
    // -------------------------------------------------------------------------

    /**
     * Mask a payload and wrap it in a WebSocket binary frame with mask bit set.
     */
    public static byte[] maskFrame(byte[] payload) {
        int len = payload.length;
        byte[] mask = new byte[4];
        new java.security.SecureRandom().nextBytes(mask);

        // header
        int headerSize = 2;
        // Length encoding: below 126 it fits in the second byte. From 126 to 65535 it uses marker
        // 126 plus 2 bytes. Larger lengths use marker 127 plus 8 bytes. For example, a 300-byte
        // payload gives a header of 2+2+4=8, a frame of 308, and starts 0x82 0xFE 0x01 0x2C.
        if (len < 126) {
            headerSize += 0; // minimal
        } else if (len < 65536) {
            headerSize += 2;
        } else {
            headerSize += 8;
        }
        // Frames sent from client to server must be masked, so the 4-byte key is always present.
        headerSize += 4; // mask key

        byte[] frame = new byte[headerSize + len];
        int pos = 0;
        frame[pos++] = (byte) 0x82; // FIN + binary opcode

        if (len < 126) {
            frame[pos++] = (byte) (0x80 | len); // MASK bit set + length
        } else if (len < 65536) {
            frame[pos++] = (byte) (0x80 | 0x7E);
            frame[pos++] = (byte) (len >> 8);
            frame[pos++] = (byte) (len & 0xFF);
        } else {
            frame[pos++] = (byte) (0x80 | 0x7F);
            // len is an int, so the upper half of the 64-bit length is always zero.
            frame[pos++] = 0; // high 4 bytes of 64-bit length
            frame[pos++] = 0;
            frame[pos++] = 0;
            frame[pos++] = 0;
            frame[pos++] = (byte) (len >> 24);
            frame[pos++] = (byte) (len >> 16);
            frame[pos++] = (byte) (len >> 8);
            frame[pos++] = (byte) (len & 0xFF);
        }

        // Mask key
        System.arraycopy(mask, 0, frame, pos, 4);
        pos += 4;

        // Masked payload
        for (int i = 0; i < payload.length; i++) {
            frame[pos + i] = (byte) (payload[i] ^ mask[i % 4]);
        }

        return frame;
    }

    // -------------------------------------------------------------------------
    // Helpers (buffer management)
    // -------------------------------------------------------------------------

    /**
     * Fill the buffer with at least 'n' bytes from the TLS socket.
     * Returns null if EOF is reached or the buffer fills up before n bytes are available.
     */
    public final Unit fillBuffer(InputStream in, int n) throws IOException {
        // Returns Unit.INSTANCE once at least n bytes are buffered. It returns null on EOF or when
        // the buffer is full. Each read asks for at most 4096 bytes, and a read of 0 simply loops.
        while (bufferedBytes < n) {
            int capacity = 65536 - bufferedBytes;
            if (capacity <= 0) {
                Log.e(TAG, "WS recv buffer full (" + bufferedBytes + " bytes)");
                return null;
            }
            int read = in.read(buffer, bufferedBytes, Math.min(4096, capacity));
            if (read < 0) {
                Log.d(TAG, "TLS stream closed by remote");
                return null;
            }
            bufferedBytes += read;
        }
        return Unit.INSTANCE;
    }

    /**
     * Discard the first 'n' bytes from the buffer.
     */
    public final void discardBytes(int n) {
        // Keeps unread bytes at the front. For example, with 10 buffered and n=4, bytes 4..9 move
        // to 0..5 and 6 remain.
        if (n >= bufferedBytes) {
            bufferedBytes = 0;
        } else {
            System.arraycopy(buffer, n, buffer, 0, bufferedBytes - n);
            bufferedBytes -= n;
        }
    }

    /**
     * Read one WebSocket frame from the input stream.
     * Ping and pong frames are skipped; returns the data payload, or null on close/EOF.
     */
    public final byte[] readFrame(InputStream in) throws IOException {
        if (fillBuffer(in, 2) == null) return null;
        byte b0 = buffer[0];
        byte b1 = buffer[1];
        int opcode = b0 & 0x0F;
        boolean masked = (b1 & 0x80) != 0;
        long payloadLen = b1 & 0x7F;
        int headerExtra = 0;

        // Marker 126 means a 16-bit length follows in bytes 2-3. Marker 127 means a 64-bit length
        // in bytes 2-9. The header must be buffered before it can be decoded.
        if (payloadLen == 126) {
            headerExtra = 2;
            if (fillBuffer(in, 4) == null) return null;
            payloadLen = ((buffer[2] & 0xFFL) << 8) | (buffer[3] & 0xFFL);
        } else if (payloadLen == 127) {
            headerExtra = 8;
            if (fillBuffer(in, 10) == null) return null;
            long l = 0L;
            for (int i = 2; i < 10; i++) {
                l = (l << 8) | (buffer[i] & 0xFFL);
            }
            payloadLen = l;
        }

        // When present, the mask key sits after the extended length, at offset 2+headerExtra.
        int totalHeader = 2 + headerExtra + (masked ? 4 : 0);
        // Every frame has to fit whole in the 65536-byte buffer together with its header. For
        // example, a masked frame with a 16-bit length has an 8-byte header, so its payload can be
        // at most 65528. A 64-bit length with the top bit set reads as negative and is rejected
        // here too.
        if (payloadLen < 0 || payloadLen > buffer.length - totalHeader) {
            Log.e(TAG, "WS frame too large (" + payloadLen + " bytes)");
            return null;
        }
        int totalFrame = totalHeader + (int) payloadLen;
        if (fillBuffer(in, totalFrame) == null) return null;

        // Handle control frames
        switch (opcode) {
            // A close frame is reported as null, the same as EOF.
            case 8: // close
                Log.d(TAG, "WS close frame received");
                return null;
            // Control frames are removed from the buffer and reading continues with the next
            // frame. All other opcodes are returned as data.
            case 9: // ping
                // RFC 6455 asks for a pong carrying the ping's payload, written whole under the
                // output stream's lock like the data frames.
                byte[] pong = maskFrame(java.util.Arrays.copyOfRange(buffer, totalHeader, totalFrame));
                pong[0] = (byte) 0x8A; // FIN + pong opcode
                OutputStream out = tlsSocket.getOutputStream();
                synchronized (out) {
                    out.write(pong);
                    out.flush();
                }
                // Discard the ping and keep reading
                discardBytes(totalFrame);
                return readFrame(in);
            case 10: // pong
                discardBytes(totalFrame);
                return readFrame(in);
            default:
                break;
        }

        // Unmask data
        byte[] data = new byte[(int) payloadLen];
        if (masked) {
            int maskStart = 2 + headerExtra;
            for (int i = 0; i < payloadLen; i++) {
                data[i] = (byte) (buffer[totalHeader + i] ^ buffer[maskStart + (i % 4)]);
            }
        } else {
            System.arraycopy(buffer, totalHeader, data, 0, (int) payloadLen);
        }

        discardBytes(totalFrame);
        return data;
    }

}
