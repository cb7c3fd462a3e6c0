package app.rentator;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Forwards WireGuard packets between the local UDP socket and the TCP
 * connection of a {@link ProxySession}.
 *
 * Framing format (TCP stream):
 *   [2 bytes big-endian length][N bytes payload]
 *   ...repeated for each WireGuard packet
 *
 * Mode 0 runs UDP → TCP, any other mode runs TCP → UDP.
 */
public final class RentaTorForwarder implements Runnable {

    /**
     * Selects the direction: 0 runs UDP → TCP, any other value runs TCP → UDP.
     * ProxySession.start() creates one forwarder of each.
     */
    public final int mode;
    public final ProxySession session;

    public RentaTorForwarder(ProxySession session, int mode) {
        this.mode = mode;
        this.session = session;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                /*
                 * UDP → TCP: read raw UDP packets from local socket, frame them, write to TCP.
                 * Runs on a background thread started by ProxySession.start().
                 */
                ProxySession session = this.session;
                // 4096 bytes matches the largest payload the TCP → UDP side accepts. receive()
                // cuts a longer datagram to the buffer size.
                var buffer = new byte[4096];
                OutputStream out = null;
                try {
                    Socket socket = session.tcpSocket;
                    if (socket != null) {
                        out = socket.getOutputStream();
                    }
                    // Without a TCP socket the thread ends at once and does not call stop().
                    if (out == null) {
                        return;
                    }
                } catch (Exception e) {
                    Log.e("AcmeTunnel-WireGuard", "Failed to get TCP output stream", e);
                    return;
                }

                try {
                    // The loop ends when stop() clears running. stop() also closes the sockets,
                    // which makes a blocked receive() throw.
                    while (session.running.get()) {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        DatagramSocket datagramSocket = session.localSocket;
                        if (datagramSocket != null) {
                            datagramSocket.receive(packet);
                        }

                        // The local socket is bound to 127.0.0.1, so the peer is always local.
                        // First UDP packet tells us where to send TCP replies.
                        if (session.peerAddress == null) {
                            session.peerAddress = new InetSocketAddress(packet.getAddress(), packet.getPort());
                            Log.d("AcmeTunnel-WireGuard", "UDP peer: " + packet.getAddress().getHostAddress() + ":" + packet.getPort());
                        }

                        int length = packet.getLength();
                        // Empty datagrams are dropped, because the reading side rejects a zero
                        // length prefix.
                        if (length <= 0) continue;

                        // Frame with 2-byte big-endian length prefix
                        byte[] lengthBytes = ByteBuffer.allocate(2).putShort((short) length).array();

                        // Write to TCP stream (synchronized on output stream)
                        synchronized (out) {
                            // ByteBuffer is big-endian by default, so length 1420 gives the prefix
                            // 0x05 0x8C. Prefix and payload are written under one lock so another
                            // writer on this stream cannot land between them.
                            out.write(lengthBytes);
                            out.write(packet.getData(), 0, length);
                            out.flush();
                        }
                    }
                } catch (Exception e) {
                    // Exceptions after stop() are expected from the closed sockets, so only errors
                    // raised while still running are logged.
                    if (session.running.get()) {
                        Log.e("AcmeTunnel-WireGuard", "UDP→TCP forwarder error", e);
                    }
                } finally {
                    // Any exit while still running stops the whole session, which also ends the
                    // opposite forwarder.
                    if (session.running.get()) {
                        session.stop();
                    }
                }
                return;
            }
            default: {
                /*
                 * TCP → UDP: read framed packets from TCP, write to local UDP socket.
                 * Runs on a background thread started by ProxySession.start().
                 */
                ProxySession session = this.session;
                AtomicBoolean running = session.running;
                InputStream in = null;
                try {
                    Socket socket = session.tcpSocket;
                    if (socket != null) {
                        in = socket.getInputStream();
                    }
                    if (in == null) {
                        return;
                    }
                } catch (Exception e) {
                    Log.e("AcmeTunnel-WireGuard", "Failed to get TCP input stream", e);
                    return;
                }

                byte[] header = new byte[2];
                try {
                    while (running.get()) {
                        // Read the 2-byte big-endian length prefix
                        int headerRead = 0;
                        // read() may return fewer bytes than asked for, so both the header and the
                        // payload are read in loops until complete.
                        while (headerRead < 2) {
                            int read = in.read(header, headerRead, 2 - headerRead);
                            if (read < 0) {
                                Log.d("AcmeTunnel-WireGuard", "TCP stream closed by remote");
                                // Returning here still runs the finally block, which stops the
                                // session.
                                return;
                            }
                            headerRead += read;
                        }

                        // The & 0xff stops sign extension of bytes ≥ 0x80. For example, header
                        // 0x05 0x8C decodes to 5 × 256 + 140 = 1420.
                        int length = (header[0] & 0xff) << 8 | header[1] & 0xff;
                        // A zero length or one over 4096 ends the thread, since the stream can no
                        // longer be split into frames. The finally block then stops the session.
                        if (length <= 0 || length > 4096) {
                            Log.w("AcmeTunnel-WireGuard", "Invalid payload length: " + length);
                            return;
                        }

                        // Read the full payload
                        byte[] payload = new byte[length];
                        int payloadRead = 0;
                        while (payloadRead < length) {
                            int read = in.read(payload, payloadRead, length - payloadRead);
                            if (read < 0) {
                                Log.d("AcmeTunnel-WireGuard", "TCP stream closed mid-packet");
                                return;
                            }
                            payloadRead += read;
                        }

                        // Send back to the local UDP peer, once it is known
                        InetSocketAddress peer = session.peerAddress;
                        // Packets that arrive before the first local datagram has set peerAddress
                        // have no destination and are dropped.
                        if (peer != null) {
                            DatagramPacket packet = new DatagramPacket(payload, length, peer);
                            DatagramSocket datagramSocket = session.localSocket;
                            if (datagramSocket != null) {
                                datagramSocket.send(packet);
                            }
                        }
                    }
                } catch (Exception e) {
                    if (running.get()) {
                        Log.e("AcmeTunnel-WireGuard", "TCP→UDP forwarder error", e);
                    }
                } finally {
                    if (running.get()) {
                        session.stop();
                    }
                }
                return;
            }
        }
    }
}
