/*
 * Java proxy for a native object: every behaviour method is native and acts on the object named by
 * refnum. Both constructors register the proxy with Seq under that refnum. incRefnum adds a native
 * reference before handing the number out.
 */
package constellation;

import go.Seq;

import java.util.Arrays;

public final class Nebula implements Seq.Proxy {
    /**
     * Key into Seq's reference table, fixed for the lifetime of the proxy.
     */
    private final int refnum;

    public native boolean closeTunnel(String vpnIp);

    public native String getTunnelStatus();

    public native String listHostmap(boolean pending);

    public native void log(String message);

    public native void rebind(String reason);

    public native void recheckStaticHosts(String reason);

    public native String setRemoteForTunnel(String vpnIp, String remote);

    public native void shutdownBlock();

    public native void sleep();

    public native void start();

    public native void stop();

    public native void wake();

    private static native int __NewNebula(String config, String key, long fd);

    public Nebula(String config, String key, long fd) {
        // Builds the native object from config, key and file descriptor, then tracks the returned
        // refnum.
        this.refnum = __NewNebula(config, key, fd);
        Seq.trackGoRef(this.refnum, this);
    }

    /**
     * Wraps a refnum whose native object already exists.
     */
    public Nebula(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public String toString() {
        return "Nebula{}";
    }

    public boolean equals(Object obj) {
        // No state is compared, so any two Nebula instances are equal.
        return obj instanceof Nebula;
    }

    public int hashCode() {
        // Arrays.hashCode of an empty array is 1 for every instance, which stays consistent with
        // equals.
        return Arrays.hashCode(new Object[0]);
    }

    public final int incRefnum() {
        Seq.incGoRef(this.refnum, this);
        return this.refnum;
    }

    static {
        // Forces Constellation's static native initialization before any native method here runs.
        Constellation.touch();
    }
}
