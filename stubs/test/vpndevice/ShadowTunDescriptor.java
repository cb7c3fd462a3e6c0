// Stand-in for the TUN descriptor's hand-over under Robolectric: ParcelFileDescriptor.detachFd
// needs libcore, so this shadow answers the descriptor's fd, which the backend then owns.
package vpndevice;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunDescriptor extends ShadowParcelFileDescriptor {
    @Implementation
    protected int detachFd() {
        return getFd();
    }
}
