/*
 * Java proxy for a native record with Route and Via strings and a long MTU, each read and written
 * through native calls. equals and hashCode read the live native values of all three fields, and
 * toString prints them in the order Route, Via, MTU.
 */
package constellation;

import go.Seq;

import java.util.Arrays;

public final class UnsafeRoute implements Seq.Proxy {
    private final int refnum;

    public final native long getMTU();

    public final native String getRoute();

    public final native String getVia();

    public final native void setMTU(long mtu);

    public final native void setRoute(String route);

    public final native void setVia(String via);

    private static native int __New();

    public UnsafeRoute() {
        this.refnum = __New();
        Seq.trackGoRef(this.refnum, this);
    }

    public UnsafeRoute(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public String toString() {
        // Example: Route r, Via v and MTU 1300 give UnsafeRoute{Route:r,Via:v,MTU:1300,}.
        return "UnsafeRoute{Route:" + getRoute() + ",Via:" + getVia() + ",MTU:" + getMTU() + ",}";
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof UnsafeRoute)) {
            return false;
        }
        UnsafeRoute unsafeRoute = (UnsafeRoute) obj;
        String route = getRoute();
        String otherRoute = unsafeRoute.getRoute();
        // Same null rule as for each string field: two nulls match, while a null against a value
        // does not.
        if (route == null) {
            if (otherRoute != null) {
                return false;
            }
        } else if (!route.equals(otherRoute)) {
            return false;
        }
        String via = getVia();
        String otherVia = unsafeRoute.getVia();
        if (via == null) {
            if (otherVia != null) {
                return false;
            }
        } else if (!via.equals(otherVia)) {
            return false;
        }
        // MTU is compared by value, and only after both strings have matched.
        return getMTU() == unsafeRoute.getMTU();
    }

    public int hashCode() {
        // Long.valueOf boxes the MTU so it fits in the array; the three fields are the ones equals
        // compares.
        return Arrays.hashCode(new Object[]{getRoute(), getVia(), Long.valueOf(getMTU())});
    }

    public final int incRefnum() {
        Seq.incGoRef(this.refnum, this);
        return this.refnum;
    }

    static {
        Constellation.touch();
    }
}
