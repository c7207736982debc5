// Stand-in for the device's tunnel descriptor: detachFd() hands out the descriptor's number.
package standin;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunDescriptor extends ShadowParcelFileDescriptor {
    /**
     * Unlike Android, the fd is not detached.
     */
    @Implementation
    protected int detachFd() {
        return getFd();
    }
}
