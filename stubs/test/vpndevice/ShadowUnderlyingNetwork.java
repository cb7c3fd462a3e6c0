// Stand-in for the OS network's resolver under Robolectric: Network.getAllByName calls a
// libcore-only InetAddress method that a JVM lacks, so this shadow resolves through the JVM.
package vpndevice;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ShadowUnderlyingNetwork extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }
}
