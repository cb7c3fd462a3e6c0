/*
 * Checks the helpers the VPN service rests on, using a Robolectric-created WireGuardVpnService:
 * config parsing, key decoding, building the UAPI text and reading stats back. It also checks that
 * the TCP proxy stops on a bad frame. Each test feeds literal text or bytes and compares the exact
 * output.
 */
package com.dravevik.dravevik_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.rentator.SocketProtectorAdapter;
import app.vpn2.WireGuardProxy;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the VPN jobs rest on: config parsing, keys, the UAPI text, stats and the framing. */
@RunWith(RobolectricTestRunner.class)
public class TunnelRulesTest {
    /**
     * One service per test instance, created but never started; buildWgConfig reads its serverHost
     * and port fields.
     */
    private final WireGuardVpnService service = Robolectric.buildService(WireGuardVpnService.class).create().get();

    @Test
    public void parseConfigReadsSectionsAndTheTcpModeLine() {
        // Lines before any section are ignored, as are an Endpoint in Interface, commented lines
        // and anything in the Other section. The #TCPMode line counts wherever it stands, and
        // spaces around it are trimmed.
        LinkedHashMap map = WireGuardVpnService.parseConfig(service, "PrivateKey = outside\n#TCPMode= relay.example.org:443 \n"
                + "[Interface]\nPrivateKey = abc=\nAddress = 10.8.0.2/24\nDNS = 1.1.1.1\nEndpoint = ignored:1\n"
                + "[Peer]\n# PublicKey = commented\nPublicKey = key==\nEndpoint = vpn.example.org:51820\nPersistentKeepalive = 15\n"
                + "AllowedIPs = 0.0.0.0/0\n[Other]\nDNS = 9.9.9.9\n");
        assertEquals("abc=", map.get("clientPrivateKey"));
        assertEquals("10.8.0.2/24", map.get("clientIp"));
        assertEquals("1.1.1.1", map.get("dns"));
        assertEquals("key==", map.get("serverPublicKey"));
        // The Peer Endpoint splits at the colon into host and port.
        assertEquals("vpn.example.org", map.get("serverHost"));
        assertEquals("51820", map.get("serverPort"));
        assertEquals("15", map.get("keepalive"));
        assertEquals("0.0.0.0/0", map.get("allowedIPs"));
        assertEquals("relay.example.org", map.get("tcpHost"));
        assertEquals("443", map.get("tcpPort"));
        assertEquals("true", map.get("useTcp"));
        // Eight section keys plus tcpHost, tcpPort and useTcp make eleven.
        assertEquals(11, map.size());

        // A TCP mode line without a port leaves useTcp unset, and an Endpoint without a port
        // leaves serverPort unset.
        assertNull(WireGuardVpnService.parseConfig(service, "#TCPMode=hostonly\n").get("useTcp"));
        assertNull(WireGuardVpnService.parseConfig(service, "[Peer]\nEndpoint = host\n").get("serverPort"));
    }

    @Test
    public void decodeKeyTakesOnly32Bytes() {
        // The base64 key decodes to lower-case hex, the same text VpnJobsTest keeps as
        // HEX_PRIVATE_KEY.
        assertEquals("000819304d06603ce44daf5fc05ed62e689b1ee62bc7f7831c7e8cec6557a7c0",
                WireGuardVpnService.decodeKey(VpnJobsTest.PRIVATE_KEY));
        try {
            // A key of another length throws IllegalArgumentException with a fixed message.
            WireGuardVpnService.decodeKey("AAECAwQFBgcICQoLDA0ODw==");
            throw new AssertionError("a 16-byte key was taken");
        } catch (IllegalArgumentException expected) {
            assertEquals("Invalid WireGuard key length", expected.getMessage());
        }
    }

    @Test
    public void buildWgConfigFillsItsDefaults() {
        // The endpoint comes from these two fields, not from the map, which has no host or port
        // keys here.
        service.serverHost = "vpn.example.org";
        service.port = 51820;
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("clientPrivateKey", VpnJobsTest.PRIVATE_KEY);
        map.put("serverPublicKey", VpnJobsTest.PUBLIC_KEY);
        map.put("keepalive", "soon");
        assertEquals("private_key=000819304d06603ce44daf5fc05ed62e689b1ee62bc7f7831c7e8cec6557a7c0\nreplace_peers=true\n"
                + "public_key=202122232425262728292a2b2c2d2e2f303132333435363738393a3b3c3d3e3f\n"
                + "endpoint=vpn.example.org:51820\nallowed_ip=0.0.0.0/0\npersistent_keepalive_interval=25\n",
                service.buildWgConfig(map));
        map.put("keepalive", "10");
        // The list is split on commas and trimmed, and the empty entry between the two commas is
        // dropped.
        map.put("allowedIPs", " 10.0.0.0/8 ,, ::/0");
        assertTrue(service.buildWgConfig(map).endsWith("allowed_ip=10.0.0.0/8\nallowed_ip=::/0\npersistent_keepalive_interval=10\n"));
    }

    @Test
    public void statsComeFromTheFirstUapiEntry() {
        String uapi = "public_key=ab\nrx_bytes=10\ntx_bytes = 7\nlast_handshake_time_sec=42\nlast_handshake_time_nsec=9\nrx_bytes=20\n";
        // The first rx_bytes wins over the later 20, and tx_bytes shows that spaces around the
        // equals sign are allowed.
        assertEquals(10, WireGuardVpnService.parseStatValue(uapi, "rx_bytes"));
        assertEquals(7, WireGuardVpnService.parseStatValue(uapi, "tx_bytes"));
        // A missing key reads as 0.
        assertEquals(0, WireGuardVpnService.parseStatValue(uapi, "missing"));
        // Only the seconds field counts and the nanoseconds are ignored; an empty value reads as
        // 0.
        assertEquals(42, WireGuardVpnService.parseHandshakeTime(uapi));
        assertEquals(0, WireGuardVpnService.parseHandshakeTime("last_handshake_time_sec=\n"));
    }

    @Test
    public void proxyStopsOnABadFrameLength() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            AtomicInteger drops = new AtomicInteger();
            // The drop callback counts its calls and returns Unit.INSTANCE, as a Kotlin function
            // type needs when implemented from Java.
            WireGuardProxy proxy = new WireGuardProxy("127.0.0.1", server.getLocalPort(), new SocketProtectorAdapter(service, 1), () -> {
                drops.incrementAndGet();
                return Unit.INSTANCE;
            });
            assertTrue(proxy.start());
            // A second start while the proxy is running answers false.
            assertFalse(proxy.start());
            Socket upstream = server.accept();
            OutputStream out = upstream.getOutputStream();
            // Only a two-byte length prefix is written, with no payload behind it; the proxy is
            // expected to treat this as a bad frame and stop itself.
            out.write(new byte[] {0x10, 0x01});
            out.flush();
            // Polls for up to five seconds for the proxy to stop on its own.
            long deadline = System.currentTimeMillis() + 5000;
            while (proxy.running.get() && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            assertFalse(proxy.running.get());
            assertNull(proxy.udpSocket);
            // Calling stop after the proxy has stopped itself must not call the drop callback
            // again, so the count stays at 1.
            proxy.stop();
            assertEquals(1, drops.get());
            upstream.close();
        }
    }
}
