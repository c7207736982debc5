// Stand-in for the native constellation library's Route record: its fields, kept here.
package standin;

import constellation.Route;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Route.class)
public class ShadowRoute {
    private String network;
    private String via;

    /**
     * Hands out the next shared counter value as the handle, with no native record made behind it.
     */
    @Implementation
    protected static int __New() {
        return ShadowConstellation.newRefnum();
    }

    @Implementation
    protected String getNetwork() {
        return network;
    }

    @Implementation
    protected String getVia() {
        return via;
    }

    @Implementation
    protected void setNetwork(String network) {
        this.network = network;
    }

    @Implementation
    protected void setVia(String via) {
        this.via = via;
    }
}
