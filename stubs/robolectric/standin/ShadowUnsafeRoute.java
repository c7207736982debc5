// Stand-in for the native constellation library's UnsafeRoute record: its fields, kept here.
package standin;

import constellation.UnsafeRoute;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UnsafeRoute.class)
public class ShadowUnsafeRoute {
    private String route;
    private String via;
    private long mtu;

    /**
     * As in ShadowRoute, the handle is only a counter value, and the fields live solely in this
     * shadow.
     */
    @Implementation
    protected static int __New() {
        return ShadowConstellation.newRefnum();
    }

    @Implementation
    protected String getRoute() {
        return route;
    }

    @Implementation
    protected String getVia() {
        return via;
    }

    @Implementation
    protected long getMTU() {
        return mtu;
    }

    @Implementation
    protected void setRoute(String route) {
        this.route = route;
    }

    @Implementation
    protected void setVia(String via) {
        this.via = via;
    }

    @Implementation
    protected void setMTU(long mtu) {
        this.mtu = mtu;
    }
}
