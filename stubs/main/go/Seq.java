// Stand-in for the native binding runtime. The native objects here are the stand-in engine's
// plain Java objects, which the JVM's collector frees, so there are no references to count.
package go;

public final class Seq {
    private Seq() {}

    /** Loads the runtime; nothing to load here. */
    public static void touch() {}

    /**
     * Nothing is tracked; the real runtime releases the native reference later.
     */
    public static void trackGoRef(int refnum, Proxy proxy) {}

    public static void incGoRef(int refnum, Proxy proxy) {}

    public interface Proxy {
        int incRefnum();
    }
}
