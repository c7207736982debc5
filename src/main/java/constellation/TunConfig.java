/*
 * Java proxy for a native object with no exposed fields; it can only be created, wrapped by refnum
 * and reference-counted. Any two TunConfig objects are equal and hash to 1.
 */
package constellation;

import go.Seq;

import java.util.Arrays;

public final class TunConfig implements Seq.Proxy {
    private final int refnum;

    private static native int __New();

    public TunConfig() {
        this.refnum = __New();
        Seq.trackGoRef(this.refnum, this);
    }

    public TunConfig(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public String toString() {
        return "TunConfig{}";
    }

    public boolean equals(Object obj) {
        return obj instanceof TunConfig;
    }

    public int hashCode() {
        return Arrays.hashCode(new Object[0]);
    }

    public final int incRefnum() {
        Seq.incGoRef(this.refnum, this);
        return this.refnum;
    }

    static {
        Constellation.touch();
    }
}
