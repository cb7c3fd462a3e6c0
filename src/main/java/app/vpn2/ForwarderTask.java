/*
 * Moves traffic in one direction between a WireGuardProxy's loopback UDP socket and its TCP
 * socket; the proxy starts two instances, one per direction, on separate threads. Both loop only
 * while the proxy's running flag is true. The UDP-reading side records the first sender as
 * udpPeer, which the TCP-reading side uses as its send address. When either loop ends by error or
 * end of stream while the proxy is still running, that instance calls stop(), which closes both
 * sockets and so also ends the other direction.
 */
package app.vpn2;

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
 * Relays WireGuard traffic between the local UDP socket and the TCP tunnel.
 * Mode 0 forwards UDP to TCP, any other mode forwards TCP to UDP.
 * Each datagram is framed on the TCP stream with a 2-byte big-endian length prefix.
 */
public final class ForwarderTask implements Runnable {
    public final int mode;
    public final WireGuardProxy proxy;

    public ForwarderTask(WireGuardProxy wireGuardProxy, int mode) {
        this.mode = mode;
        this.proxy = wireGuardProxy;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                WireGuardProxy wireGuardProxy = this.proxy;
                // The buffer is reused for every datagram; a longer datagram is cut to 4096 bytes
                // when it is received.
                byte[] buffer = new byte[4096];
                OutputStream outputStream;
                try {
                    Socket tcpSocket = wireGuardProxy.tcpSocket;
                    outputStream = tcpSocket != null ? tcpSocket.getOutputStream() : null;
                    // Without a TCP socket the thread exits without stopping the proxy.
                    if (outputStream == null) {
                        return;
                    }
                } catch (Exception e) {
                    Log.e("AppVpn-WireGuard", "Failed to get TCP output stream", e);
                    return;
                }
                try {
                    while (wireGuardProxy.running.get()) {
                        // A fresh packet is built each pass because receive shrinks a packet's
                        // length to the datagram it got, which would lower the limit for later
                        // datagrams.
                        DatagramPacket datagramPacket = new DatagramPacket(buffer, 4096);
                        DatagramSocket udpSocket = wireGuardProxy.udpSocket;
                        if (udpSocket != null) {
                            udpSocket.receive(datagramPacket);
                        }
                        // Only the first sender is recorded. Later datagrams from other ports are
                        // still forwarded, but replies from TCP always go to that first address.
                        if (wireGuardProxy.udpPeer == null) {
                            wireGuardProxy.udpPeer = new InetSocketAddress(datagramPacket.getAddress(), datagramPacket.getPort());
                            StringBuilder sb = new StringBuilder();
                            sb.append("UDP peer: ");
                            sb.append(datagramPacket.getAddress().getHostAddress());
                            sb.append(':');
                            sb.append(datagramPacket.getPort());
                            Log.d("AppVpn-WireGuard", sb.toString());
                        }
                        int length = datagramPacket.getLength();
                        // Empty datagrams are skipped, since the reading side treats a zero length
                        // as invalid and stops.
                        if (length > 0) {
                            // Example: a 148-byte datagram is framed as 0x00 0x94 followed by the
                            // 148 bytes.
                            byte[] array = ByteBuffer.allocate(2).putShort((short) length).array();
                            // Holding the stream's lock around both writes keeps the prefix and
                            // payload together as one frame for any writer that locks the same
                            // stream.
                            synchronized (outputStream) {
                                outputStream.write(array);
                                outputStream.write(datagramPacket.getData(), 0, length);
                                outputStream.flush();
                            }
                        }
                    }
                } catch (Exception e) {
                    // After stop() closes the sockets, the blocked receive throws; the running
                    // check keeps that expected error out of the log.
                    if (wireGuardProxy.running.get()) {
                        Log.e("AppVpn-WireGuard", "UDP→TCP forwarder error", e);
                    }
                } catch (Throwable th) {
                    if (wireGuardProxy.running.get()) {
                        wireGuardProxy.stop();
                    }
                    throw th;
                }
                // Reached after an error; if the proxy is still marked running, this thread tears
                // it down, and getAndSet inside stop() makes a second call harmless.
                if (wireGuardProxy.running.get()) {
                    wireGuardProxy.stop();
                }
                return;
            }
            default: {
                WireGuardProxy wireGuardProxy = this.proxy;
                AtomicBoolean running = wireGuardProxy.running;
                InputStream inputStream;
                try {
                    Socket tcpSocket = wireGuardProxy.tcpSocket;
                    inputStream = tcpSocket != null ? tcpSocket.getInputStream() : null;
                    if (inputStream == null) {
                        return;
                    }
                } catch (Exception e) {
                    Log.e("AppVpn-WireGuard", "Failed to get TCP input stream", e);
                    return;
                }
                byte[] header = new byte[2];
                try {
                    readLoop:
                    while (running.get()) {
                        int headerRead = 0;
                        // read may return a single byte, so this loops until both prefix bytes are
                        // in; -1 means the peer closed the stream.
                        while (headerRead < 2) {
                            int read = inputStream.read(header, headerRead, 2 - headerRead);
                            if (read < 0) {
                                Log.d("AppVpn-WireGuard", "TCP stream closed by remote");
                                break readLoop;
                            }
                            headerRead += read;
                        }
                        // Example: prefix bytes 0x01 0x2C give 256 + 44 = 300.
                        int length = (header[0] & 0xff) << 8 | header[1] & 0xff;
                        // The upper bound matches the sender's 4096-byte buffer. A bad length
                        // means the stream can no longer be split into frames, so the loop ends
                        // instead of skipping.
                        if (length <= 0 || length > 4096) {
                            Log.w("AppVpn-WireGuard", "Invalid payload length: " + length);
                            break;
                        }
                        byte[] payload = new byte[length];
                        int payloadRead = 0;
                        // Keeps reading until exactly length bytes form the payload, so the next
                        // read starts at the next prefix.
                        while (payloadRead < length) {
                            int read = inputStream.read(payload, payloadRead, length - payloadRead);
                            if (read < 0) {
                                Log.d("AppVpn-WireGuard", "TCP stream closed mid-packet");
                                break readLoop;
                            }
                            payloadRead += read;
                        }
                        InetSocketAddress udpPeer = wireGuardProxy.udpPeer;
                        // Until the UDP side has seen a first datagram there is no address to send
                        // to, so frames read in that time are dropped.
                        if (udpPeer != null) {
                            DatagramPacket datagramPacket = new DatagramPacket(payload, length, udpPeer);
                            DatagramSocket udpSocket = wireGuardProxy.udpSocket;
                            if (udpSocket != null) {
                                udpSocket.send(datagramPacket);
                            }
                        }
                    }
                } catch (Exception e) {
                    if (running.get()) {
                        Log.e("AppVpn-WireGuard", "TCP→UDP forwarder error", e);
                    }
                } catch (Throwable th) {
                    if (running.get()) {
                        wireGuardProxy.stop();
                    }
                    throw th;
                }
                if (running.get()) {
                    wireGuardProxy.stop();
                }
                return;
            }
        }
    }
}
