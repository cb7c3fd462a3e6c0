/*
 * Exercises each VPN channel method through Host: connect and disconnect, stats, notifications,
 * endpoint updates, TCP mode and the service's own lifecycle. Connect calls use a config built by
 * config with known keys. The tunnel's actual state is read back from GoBackend by handle through
 * backendConfig. Tests that bring a tunnel up disconnect at their end.
 */
package com.dravevik.dravevik_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;

import app.vpn2.VpnBinder;

import com.wireguard.android.backend.GoBackend;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The VPN jobs, each as the Dart side calls it through MainActivity's registered channels. */
@RunWith(RobolectricTestRunner.class)
public class VpnJobsTest {
    /**
     * The hex form of this key is HEX_PRIVATE_KEY, as TunnelRulesTest asserts, and TunnelRulesTest
     * reuses these constants.
     */
    static final String PRIVATE_KEY = "AAUIAtANDqtOTPzRFC1OWrPPAwXKESOQNOeeKrhjHt1=";
    static final String PUBLIC_KEY = "ICEiIyQlJicoKSorLC0uLzAxMjM0NTY3ODk6Ozw9Pj8=";
    static final String HEX_PRIVATE_KEY = "000819304d06603ce44daf5fc05ed62e689b1ee62bc7f7831c7e8cec6557a7c0";

    private Host host;

    /**
     * Builds the connect arguments: an optional first line such as a #TCPMode line, then an
     * Interface section and a Peer section with the given endpoint and two allowed routes.
     */
    static Map<String, Object> config(String extraLine, String endpoint) {
        return Collections.singletonMap("config", extraLine + "[Interface]\nPrivateKey = " + PRIVATE_KEY
                + "\nAddress = 10.8.0.2/32\nDNS = 1.1.1.1\n[Peer]\nPublicKey = " + PUBLIC_KEY
                + "\nEndpoint = " + endpoint + "\nAllowedIPs = 0.0.0.0/0, 10.0.0.0/8\n");
    }

    /**
     * Calls GoBackend's private static wgGetConfig for a handle by reflection; these tests read an
     * empty string as a tunnel that is down.
     */
    static String backendConfig(int handle) throws Exception {
        Method getConfig = GoBackend.class.getDeclaredMethod("wgGetConfig", int.class);
        getConfig.setAccessible(true);
        return (String) getConfig.invoke(null, handle);
    }

    @Before
    public void startHost() {
        host = Host.start();
    }

    @Test
    public void connectStartsTheTunnelInTheForeground() throws Exception {
        assertEquals("success true", host.call("vpn", "connect", config("", "127.0.0.1:51820")));
        // Exactly one reply reached the Dart side.
        assertEquals(1, host.replies.size());
        WireGuardVpnService service = host.service;
        assertTrue(service.tunnelActive);
        assertTrue(service.tunnelHandle >= 0);
        // The service runs in the foreground, first with a connecting notification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("DraveVik Connecting...", notification.extras.getString(Notification.EXTRA_TITLE));
        // Connect also starts the stats poller thread, found here by its name.
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("DraveVik-StatsPoller")));
        String uapi = backendConfig(service.tunnelHandle);
        // The UAPI text carries the key in hex, the endpoint, both routes in config order and the
        // default keepalive of 25.
        assertTrue(uapi, uapi.contains("private_key=" + HEX_PRIVATE_KEY + "\n"));
        assertTrue(uapi, uapi.contains("endpoint=127.0.0.1:51820\nallowed_ip=0.0.0.0/0\nallowed_ip=10.0.0.0/8\n"));
        assertTrue(uapi, uapi.contains("persistent_keepalive_interval=25\n"));
        assertEquals("success connected", host.call("vpn", "getStatus", null));
        // Disconnects so that this tunnel is not left running past the test.
        host.call("vpn", "disconnect", null);
    }

    @Test
    public void connectAnswersTheServicesLastError() throws Exception {
        String noEndpoint = "[Interface]\nPrivateKey = " + PRIVATE_KEY + "\nAddress = 10.8.0.2/32\nDNS = 1.1.1.1\n[Peer]\nPublicKey = " + PUBLIC_KEY + "\n";
        // With no Endpoint the host is empty and the port is 0, and the error message lists each
        // checked value.
        assertEquals("error VPN_ERROR Invalid WireGuard config (host= port=0 pubkeyBlank=false privKeyBlank=false ip=10.8.0.2/32)",
                host.call("vpn", "connect", Collections.singletonMap("config", noEndpoint)));
        String noDns = ((String) config("", "127.0.0.1:51820").get("config")).replace("DNS = 1.1.1.1\n", "");
        assertEquals("error VPN_ERROR Missing DNS servers", host.call("vpn", "connect", Collections.singletonMap("config", noDns)));
        String shortKey = ((String) config("", "127.0.0.1:51820").get("config")).replace(PRIVATE_KEY, "AAECAwQFBgcICQoLDA0ODw==");
        // A bad key fails inside the backend step, and the decodeKey message is passed through in
        // the error.
        assertEquals("error VPN_ERROR WireGuard GoBackend exception: Invalid WireGuard key length",
                host.call("vpn", "connect", Collections.singletonMap("config", shortKey)));
        // None of these failures leaves a tunnel up.
        assertFalse(host.service.tunnelActive);
        assertEquals("success disconnected", host.call("vpn", "getStatus", null));
    }

    @Test
    public void connectWhileUpTearsTheOldTunnelDown() throws Exception {
        host.call("vpn", "connect", config("", "127.0.0.1:51820"));
        int first = host.service.tunnelHandle;
        assertEquals("success true", host.call("vpn", "connect", config("", "127.0.0.1:51821")));
        // The second connect gets a new handle, and the first handle's config is empty, so the old
        // tunnel was stopped.
        assertTrue(first != host.service.tunnelHandle);
        assertEquals("", backendConfig(first));
        assertTrue(backendConfig(host.service.tunnelHandle).contains("endpoint=127.0.0.1:51821"));
        host.call("vpn", "disconnect", null);
    }

    @Test
    public void tcpModeCarriesDatagramsOverFramedTcp() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
             DatagramSocket wireguard = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // The TCP mode line points at the loopback server while the Peer endpoint names
            // another host; connect is expected to send WireGuard through the proxy instead.
            String tcpLine = "#TCPMode=127.0.0.1:" + server.getLocalPort() + "\n";
            assertEquals("success true", host.call("vpn", "connect", config(tcpLine, "vpn.example.org:51820")));
            WireGuardVpnService service = host.service;
            int localPort = service.tcpProxy.localUdpPort;
            // The proxy's local UDP port replaces the Peer endpoint, both in the service fields
            // and in the UAPI text.
            assertEquals("127.0.0.1", service.serverHost);
            assertEquals(localPort, service.port);
            assertTrue(backendConfig(service.tunnelHandle).contains("endpoint=127.0.0.1:" + localPort + "\n"));

            // The five-second timeouts make a missing connection or datagram fail the test instead
            // of hanging it.
            server.setSoTimeout(5000);
            Socket upstream = server.accept();
            // This socket sends as WireGuard would, to the proxy's UDP port; the proxy forwards
            // the datagram upstream as a two-byte length, here 3, followed by the payload.
            wireguard.send(new DatagramPacket(new byte[] {1, 2, 3}, 3, InetAddress.getByName("127.0.0.1"), localPort));
            DataInputStream in = new DataInputStream(upstream.getInputStream());
            assertEquals(3, in.readUnsignedShort());
            byte[] payload = new byte[3];
            in.readFully(payload);
            assertEquals(3, payload[2]);

            OutputStream out = upstream.getOutputStream();
            // A frame from upstream: length 2, then bytes 9 and 8. The proxy is expected to
            // deliver them as one datagram to the socket that last sent to it.
            out.write(new byte[] {0, 2, 9, 8});
            out.flush();
            DatagramPacket back = new DatagramPacket(new byte[16], 16);
            wireguard.setSoTimeout(5000);
            wireguard.receive(back);
            assertEquals(2, back.getLength());
            assertEquals(9, back.getData()[0]);

            // In TCP mode the endpoint port cannot be changed, so the call answers false.
            assertEquals("success false", host.call("vpn", "updateEndpointPort", Collections.singletonMap("port", 1234)));
            assertEquals("success true", host.call("vpn", "disconnect", null));
            // Disconnect also drops the proxy.
            assertNull(service.tcpProxy);
            upstream.close();
        }
    }

    @Test
    public void tcpModeAnswersTheProxyErrorWhenTheServerRefuses() throws Exception {
        // A port bound and closed at once has no listener, so the proxy's TCP connect is refused.
        int closedPort;
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = probe.getLocalPort();
        }
        assertEquals("error VPN_ERROR TCP proxy failed to start",
                host.call("vpn", "connect", config("#TCPMode=127.0.0.1:" + closedPort + "\n", "vpn.example.org:51820")));
        assertNull(host.service.tcpProxy);
        // The proxy's loopback UDP port is free again.
        String bound = "Local UDP socket bound to 127.0.0.1:";
        // Finds the UDP port the proxy logged; binding that port again throws if it is still held,
        // which would fail the test.
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("AppVpn-WireGuard").stream().filter(i -> i.msg.startsWith(bound)).findFirst().get();
        new DatagramSocket(Integer.parseInt(item.msg.substring(bound.length())), InetAddress.getByName("127.0.0.1")).close();
    }

    @Test
    public void connectWithoutPermissionAsksTheUser() throws Exception {
        host.requireVpnPermission(false);
        // With the prompt answered as cancelled, connect answers a permission error and the
        // pending result is cleared.
        assertEquals("error VPN_PERMISSION_DENIED VPN permission denied", host.call("vpn", "connect", config("", "127.0.0.1:51820")));
        assertNull(host.activity.pendingResult);

        host.requireVpnPermission(true);
        // With the prompt answered OK, the stored config is used for the connect and then cleared.
        assertEquals("success true", host.call("vpn", "connect", config("", "127.0.0.1:51820")));
        assertNull(host.activity.pendingConfig);
        assertTrue(host.service.tunnelActive);
        host.call("vpn", "disconnect", null);
    }

    @Test
    public void disconnectStopsTheTunnelAndUnbinds() throws Exception {
        host.call("vpn", "connect", config("", "127.0.0.1:51820"));
        int handle = host.service.tunnelHandle;
        assertEquals("success true", host.call("vpn", "disconnect", null));
        // Disconnect resets the handle to -1, unbinds the activity, stops the backend tunnel and
        // empties the service's state map.
        assertEquals(-1, host.service.tunnelHandle);
        assertFalse(host.service.tunnelActive);
        assertFalse(host.activity.serviceBound);
        assertEquals("", backendConfig(handle));
        assertTrue(host.service.state.isEmpty());
        assertEquals("success disconnected", host.call("vpn", "getStatus", null));
    }

    @Test
    public void getStatsReadsTheBackendWhileUp() throws Exception {
        // Before connect every stat is 0, including the endpoint port.
        assertEquals("success {bytesIn=0, bytesOut=0, latestHandshakeEpochSeconds=0, endpointPort=0}", host.call("vpn", "getStats", null));
        host.call("vpn", "connect", config("", "127.0.0.1:51820"));
        // Setting rxBytes by hand leaves bytesIn at 0 below, so getStats reads the counts from the
        // backend; the endpoint port comes from the connect config.
        host.service.rxBytes = 99;
        assertEquals("success {bytesIn=0, bytesOut=0, latestHandshakeEpochSeconds=0, endpointPort=51820}", host.call("vpn", "getStats", null));
        host.call("vpn", "disconnect", null);
    }

    @Test
    public void confirmConnectedShowsTheConnectedNotification() throws Exception {
        // confirmConnected answers true even with no tunnel up.
        assertEquals("success true", host.call("vpn", "confirmConnected", null));
        host.call("vpn", "connect", config("", "127.0.0.1:51820"));
        assertEquals("success true", host.call("vpn", "confirmConnected", null));
        NotificationManager manager = (NotificationManager) host.service.getSystemService(Service.NOTIFICATION_SERVICE);
        // Notification id 1 now names the endpoint host as connected.
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("Connected to 127.0.0.1", notification.extras.getString(Notification.EXTRA_TEXT));
        host.call("vpn", "disconnect", null);
    }

    @Test
    public void updateEndpointPortRebuildsTheTunnel() throws Exception {
        // With no tunnel up there is nothing to update, so the call answers false.
        assertEquals("success false", host.call("vpn", "updateEndpointPort", Collections.singletonMap("port", 1234)));
        host.call("vpn", "connect", config("", "127.0.0.1:51820"));
        // The tunnel is rebuilt with the new port, which shows in the service's port field, the
        // UAPI endpoint and the state map, where it is kept as a string.
        assertEquals("success true", host.call("vpn", "updateEndpointPort", Collections.singletonMap("port", 1234)));
        assertEquals(1234, host.service.port);
        assertTrue(host.service.tunnelActive);
        assertTrue(backendConfig(host.service.tunnelHandle).contains("endpoint=127.0.0.1:1234\n"));
        assertEquals("1234", host.service.state.get("serverPort"));
        host.call("vpn", "disconnect", null);
    }

    @Test
    public void serviceLifecycle() throws Exception {
        WireGuardVpnService service = host.service;
        // A plain bind intent gets the app's VpnBinder, while the VpnService action gets a
        // different, non-null binder.
        assertTrue(service.onBind(new Intent()) instanceof VpnBinder);
        assertNotNull(service.onBind(new Intent("android.net.VpnService")));
        assertFalse(service.onBind(new Intent("android.net.VpnService")) instanceof VpnBinder);
        // A null start intent is accepted, and the service asks the system to restart it if it is
        // killed.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));

        host.call("vpn", "connect", config("", "127.0.0.1:51820"));
        // Revoking the VPN tears the tunnel down at once, and onDestroy then leaves it inactive.
        service.onRevoke();
        assertEquals(-1, service.tunnelHandle);
        service.onDestroy();
        assertFalse(service.tunnelActive);

        host.call("vpn", "connect", config("", "127.0.0.1:51820"));
        int handle = service.tunnelHandle;
        // Destroying the activity unbinds it from the service and stops the tunnel.
        host.activity.onDestroy();
        assertFalse(host.activity.serviceBound);
        assertEquals("", backendConfig(handle));
    }
}
