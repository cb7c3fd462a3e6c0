/*
 * Moves WireGuard datagrams between a WsTunnel's local UDP socket and its TLS socket, one
 * direction per thread chosen by mode. Outbound, each datagram gets a 2-byte length prefix and
 * goes through WsTunnel.maskFrame before being written. Inbound, readFrame yields frame payloads
 * whose prefix is checked before the packet is sent to the captured UDP peer. The tunnel's running
 * flag ends both loops, and a thread that fails while the flag is still set calls tunnel.stop.
 * remoteAddress is written by the outbound thread and read by the inbound one.
 */
package app.rentator;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ═══════════════════════════════════════════════════════════════
 *  WebSocket Proxy for WireGuard
 * ═══════════════════════════════════════════════════════════════
 *
 * Forwards WireGuard UDP packets between the local UDP socket and a
 * WebSocket connection over TLS.
 *
 * Protocol framing (WebSocket frames):
 *   Each WebSocket binary frame contains:
 *   [2 bytes big-endian inner WireGuard packet length][N bytes WireGuard packet]
 *
 * Mode 0 runs UDP → TLS, any other mode runs TLS → UDP.
 */
public final class WebSocketForwarder implements Runnable {

    public final int mode;
    public final WsTunnel tunnel;

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                /*
                 * UDP → TLS: read raw WireGuard UDP packets from the local socket, wrap them in
                 * WebSocket binary frames with a 2-byte length prefix, write through TLS.
                 */
                WsTunnel tunnel = this.tunnel;
                OutputStream out = null;
                try {
                    Socket socket = tunnel.tlsSocket;
                    if (socket != null) {
                        out = socket.getOutputStream();
                    }
                    // Without a TLS socket or stream the thread ends quietly and does not call
                    // tunnel.stop.
                    if (out == null) {
                        return;
                    }
                } catch (Exception e) {
                    Log.e("AcmeTunnel-WireGuard", "Failed to get TLS output stream", e);
                    return;
                }

                try {
                    // One buffer serves every receive; this works because each datagram is copied
                    // into a new inner array before the next receive.
                    byte[] buffer = new byte[4096];
                    while (tunnel.running.get()) {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        DatagramSocket datagramSocket = tunnel.udpSocket;
                        if (datagramSocket != null) {
                            datagramSocket.receive(packet);
                        }

                        // First UDP packet tells us where to send replies.
                        if (tunnel.remoteAddress == null) {
                            // Only the first sender is recorded. Later datagrams from another
                            // address are still forwarded, but replies keep going to this one.
                            tunnel.remoteAddress = new InetSocketAddress(packet.getAddress(), packet.getPort());
                            Log.d("AcmeTunnel-WireGuard", "UDP peer: " + packet.getAddress().getHostAddress() + ":" + packet.getPort());
                        }

                        int length = packet.getLength();
                        // Zero-length datagrams are not framed, matching the length > 0 rule
                        // applied when frames are read below.
                        if (length <= 0) continue;

                        // Inner frame: [2 bytes length][WG packet]
                        byte[] inner = new byte[length + 2];
                        // Big-endian split: a 148-byte packet gives bytes 0x00, 0x94, and a
                        // 1500-byte packet gives 0x05, 0xDC.
                        inner[0] = (byte) (length >> 8);
                        inner[1] = (byte) (length & 255);
                        System.arraycopy(packet.getData(), 0, inner, 2, length);

                        // Wrap in WebSocket binary frame and write through TLS
                        byte[] wsFrame = WsTunnel.maskFrame(inner);
                        // The whole frame is written and flushed under the stream's lock, so it
                        // cannot interleave with any other writer that locks the same stream.
                        synchronized (out) {
                            out.write(wsFrame);
                            out.flush();
                        }
                    }
                } catch (Exception e) {
                    // Once running is false, the exception is the expected result of the sockets
                    // being closed during stop, so it is not logged.
                    if (tunnel.running.get()) {
                        Log.e("AcmeTunnel-WireGuard", "UDP→WS forwarder error", e);
                    }
                } finally {
                    if (tunnel.running.get()) {
                        // stop is called only when this loop ended while the tunnel was still
                        // meant to run, for example after an I/O error.
                        tunnel.stop();
                    }
                }
                return;
            }
            default: {
                /*
                 * TLS → UDP: read WebSocket frames through TLS, extract inner WireGuard packets,
                 * write them to the local UDP socket.
                 */
                WsTunnel tunnel = this.tunnel;
                AtomicBoolean running = tunnel.running;
                InputStream in = null;
                try {
                    Socket socket = tunnel.tlsSocket;
                    if (socket != null) {
                        in = socket.getInputStream();
                    }
                    if (in == null) {
                        return;
                    }
                } catch (Exception e) {
                    Log.e("AcmeTunnel-WireGuard", "Failed to get TLS input stream", e);
                    return;
                }

                try {
                    while (running.get()) {
                        byte[] payload = tunnel.readFrame(in);
                        // A null result is skipped and the loop reads the next frame.
                        if (payload == null) {
                            continue;
                        }
                        if (payload.length < 2) {
                            Log.w("AcmeTunnel-WireGuard", "WS frame too short (" + payload.length + " bytes)");
                            continue;
                        }
                        // Rebuilds the big-endian prefix: bytes 0x05, 0xDC give 5 × 256 + 220 =
                        // 1500.
                        int length = (payload[0] & 0xff) << 8 | payload[1] & 0xff;
                        // The prefix must be positive, fit inside the bytes after it, and not
                        // exceed 4096. With a 150-byte payload, 148 passes and 149 fails; any
                        // bytes beyond the stated length are ignored.
                        if (length > 0 && length <= payload.length - 2 && length <= 4096) {
                            InetSocketAddress peer = tunnel.remoteAddress;
                            // Packets that arrive before any local datagram has set remoteAddress
                            // are dropped.
                            if (peer != null) {
                                // Offset 2 sends the packet straight out of the payload array
                                // without copying.
                                DatagramPacket packet = new DatagramPacket(payload, 2, length, peer);
                                DatagramSocket datagramSocket = tunnel.udpSocket;
                                if (datagramSocket != null) {
                                    datagramSocket.send(packet);
                                }
                            }
                            continue;
                        }
                        // A bad length is logged and the frame is dropped; the loop keeps reading
                        // rather than closing the tunnel.
                        Log.w("AcmeTunnel-WireGuard",
                                "Invalid inner WG packet length: " + length + " (frame payload=" + payload.length + ")");
                    }
                } catch (Exception e) {
                    if (running.get()) {
                        Log.e("AcmeTunnel-WireGuard", "WS→UDP forwarder error", e);
                    }
                } finally {
                    if (running.get()) {
                        tunnel.stop();
                    }
                }
                return;
            }
        }
    }

    /**
     * Mode 0 selects UDP → TLS; every other value selects TLS → UDP.
     */
    public WebSocketForwarder(WsTunnel tunnel, int mode) {
        this.mode = mode;
        this.tunnel = tunnel;
    }
}
