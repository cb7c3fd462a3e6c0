// Stand-in for the TUN descriptor's hand-over under Robolectric: ParcelFileDescriptor.detachFd
// needs libcore, so this shadow answers the descriptor's fd, which the backend then owns, and
// releases the descriptor's close guard as the platform does.
package vpndevice;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunDescriptor extends ShadowParcelFileDescriptor {
    @RealObject
    private ParcelFileDescriptor descriptor;

    @Implementation
    protected int detachFd() {
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(descriptor, "mGuard"), "close");
        return getFd();
    }
}
