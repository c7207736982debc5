/*
 * Java proxy for a native record with two string fields, Network and Via, which are read and
 * written through native getters and setters. toString, equals and hashCode all read the current
 * native values, so their results change after a setter call.
 */
package constellation;

import go.Seq;

import java.util.Arrays;

public final class Route implements Seq.Proxy {
    private final int refnum;

    public final native String getNetwork();

    public final native String getVia();

    public final native void setNetwork(String network);

    public final native void setVia(String via);

    private static native int __New();

    public Route() {
        this.refnum = __New();
        Seq.trackGoRef(this.refnum, this);
    }

    public Route(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public String toString() {
        // Example: with Network n and Via v this returns Route{Network:n,Via:v,}.
        return "Route{Network:" + getNetwork() + ",Via:" + getVia() + ",}";
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof Route)) {
            return false;
        }
        Route route = (Route) obj;
        String network = getNetwork();
        String otherNetwork = route.getNetwork();
        // Each field counts as matching when both sides are null or the strings are equal. Null
        // against null passes; null against a value fails.
        if (network == null) {
            if (otherNetwork != null) {
                return false;
            }
        } else if (!network.equals(otherNetwork)) {
            return false;
        }
        String via = getVia();
        String otherVia = route.getVia();
        if (via == null) {
            if (otherVia != null) {
                return false;
            }
        } else if (!via.equals(otherVia)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal routes get equal hashes.
        return Arrays.hashCode(new Object[]{getNetwork(), getVia()});
    }

    public final int incRefnum() {
        Seq.incGoRef(this.refnum, this);
        return this.refnum;
    }

    static {
        // Forces Constellation's static native initialization before any native accessor here
        // runs.
        Constellation.touch();
    }
}
