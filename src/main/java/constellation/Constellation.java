/*
 * Static entry points into native code: calls that take a config string and return a string,
 * logging and logger setup, runtime switches, and a factory for Nebula objects. Loading the class
 * runs its static block, which touches Seq and then calls _init. Nebula, Route, TunConfig and
 * UnsafeRoute call the empty touch() from their own static blocks, which makes that load happen
 * before their native methods are used.
 */
package constellation;

import go.Seq;

public abstract class Constellation {
    /**
     * JSON for a tunnel status that lists no tunnels.
     */
    public static final String EmptyTunnelStatus = "{\"tunnels\":[]}";

    /**
     * A private constructor on an abstract class allows no instances, so all use is static.
     */
    private Constellation() {}

    private static native void _init();

    public static native String calculateExitNodeRoutes(String config, String exitNode);

    public static native String disableExitNode(String config);

    public static native String enableExitNode(String config, String exitNode);

    public static native String enableExitNodeRouting(String config, String exitNode);

    public static native String getClientIP(String config);

    public static native String getValueFromJSON(String json, String key);

    public static native void init();

    public static native void initLogger(String path);

    public static native boolean log(String message);

    public static native boolean logDebug(String message);

    public static native boolean logError(String message);

    public static native boolean logInfo(String message);

    public static native boolean logWarn(String message);

    public static native Nebula newNebula(String config, String key, long fd);

    public static native boolean setDebugLogging(boolean enabled);

    public static native boolean setLowMemoryMode(boolean enabled);

    public static native void setUnderlayDNS(String dns);

    public static native void startLogRotation(String path);

    static {
        // Seq is touched first so that its own class initialization runs before this class's
        // native init.
        Seq.touch();
        _init();
    }

    /**
     * Has no body; calling it only forces this class to load and run its static block.
     */
    public static void touch() {}
}
