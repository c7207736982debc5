// Stand-in for the native constellation library, which is not available here: Robolectric shadows
// of the natives the app calls, each computed from the config it is given. The client address is
// read from the config's "client_ip" field (the real library reads it from the certificate).
package standin;

import constellation.Constellation;
import constellation.Nebula;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@Implements(Constellation.class)
public class ShadowConstellation {
    /** Private, loopback and link-local IPv4 ranges: addresses in them are not public. */
    private static final String[] NON_PUBLIC = {"10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "127.0.0.0/8", "169.254.0.0/16"};

    private static String logPath;
    private static int lastRefnum;

    @Resetter
    public static void reset() {
        logPath = null;
    }

    static synchronized int newRefnum() {
        return ++lastRefnum;
    }

    /** Appends "LEVEL message" to the log file, or prints it before a file is set. */
    static synchronized boolean write(String level, String message) {
        String line = level + " " + message;
        if (logPath == null) {
            System.out.println(line);
            return true;
        }
        try (FileWriter out = new FileWriter(logPath, true)) {
            out.write(line + "\n");
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected static void startLogRotation(String path) {
        logPath = path;
    }

    @Implementation
    protected static boolean logDebug(String message) {
        return write("DEBUG", message);
    }

    @Implementation
    protected static boolean logInfo(String message) {
        return write("INFO", message);
    }

    @Implementation
    protected static boolean logWarn(String message) {
        return write("WARN", message);
    }

    @Implementation
    protected static boolean logError(String message) {
        return write("ERROR", message);
    }

    @Implementation
    protected static void setUnderlayDNS(String dns) {
        write("INFO", "underlay DNS set servers=" + dns);
    }

    /** The key's value as text; null when the key is missing. */
    @Implementation
    protected static String getValueFromJSON(String json, String key) throws JSONException {
        Object value = new JSONObject(json).opt(key);
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    @Implementation
    protected static String getClientIP(String config) throws JSONException {
        return new JSONObject(config).getString("client_ip");
    }

    /** The config with an unsafe route for all of IPv4 through the exit node. */
    @Implementation
    protected static String enableExitNode(String config, String exitNode) throws JSONException {
        JSONObject root = new JSONObject(config);
        JSONObject tun = root.optJSONObject("tun");
        if (tun == null) {
            tun = new JSONObject();
            root.put("tun", tun);
        }
        JSONArray routes = tun.optJSONArray("unsafe_routes");
        if (routes == null) {
            routes = new JSONArray();
            tun.put("unsafe_routes", routes);
        }
        routes.put(new JSONObject().put("route", "0.0.0.0/0").put("via", exitNode));
        return root.toString();
    }

    /**
     * All of IPv4 as CIDR blocks, one a line, less the overlay range and less each public address
     * of the static host map, so that traffic to the hosts keeps off the tunnel.
     */
    @Implementation
    protected static String calculateExitNodeRoutes(String config, String exitNode) throws JSONException {
        JSONObject root = new JSONObject(config);
        List<long[]> blocks = new ArrayList<>();
        blocks.add(new long[] {0, 0});
        String range = root.optString("cstln_ip_range", "");
        if (range.contains("/")) {
            blocks = without(blocks, block(range));
        }
        JSONObject hosts = root.optJSONObject("static_host_map");
        for (Iterator<String> it = hosts != null ? hosts.keys() : new JSONObject().keys(); it.hasNext(); ) {
            JSONArray remotes = hosts.optJSONArray(it.next());
            for (int i = 0; remotes != null && i < remotes.length(); i++) {
                String remote = remotes.optString(i);
                String host = remote.contains(":") ? remote.substring(0, remote.lastIndexOf(':')) : remote;
                long[] address = host.matches("\\d{1,3}(\\.\\d{1,3}){3}") ? block(host + "/32") : null;
                if (address != null && !isNonPublic(address)) {
                    blocks = without(blocks, address);
                }
            }
        }
        StringBuilder lines = new StringBuilder();
        for (long[] b : blocks) {
            lines.append(b[0] >> 24).append('.').append(b[0] >> 16 & 255).append('.').append(b[0] >> 8 & 255)
                    .append('.').append(b[0] & 255).append('/').append(b[1]).append('\n');
        }
        return lines.toString();
    }

    @Implementation
    protected static Nebula newNebula(String config, String logPath, long fd) {
        Nebula nebula = new Nebula(newRefnum());
        ((ShadowNebula) Shadow.extract(nebula)).config = config;
        write("INFO", "nebula instance created fd=" + fd);
        return nebula;
    }

    /** "a.b.c.d/n" as {network address, prefix length}. */
    private static long[] block(String cidr) {
        String[] parts = cidr.split("/");
        long address = 0;
        for (String octet : parts[0].split("\\.")) {
            address = address << 8 | Integer.parseInt(octet.trim());
        }
        int prefix = Integer.parseInt(parts[1].trim());
        return new long[] {address & mask(prefix), prefix};
    }

    private static long mask(int prefix) {
        return 0xFFFFFFFFL << (32 - prefix) & 0xFFFFFFFFL;
    }

    private static boolean overlaps(long[] a, long[] b) {
        return ((a[0] ^ b[0]) & mask((int) Math.min(a[1], b[1]))) == 0;
    }

    private static boolean isNonPublic(long[] address) {
        for (String range : NON_PUBLIC) {
            if (overlaps(block(range), address)) {
                return true;
            }
        }
        return false;
    }

    private static List<long[]> without(List<long[]> blocks, long[] excluded) {
        List<long[]> out = new ArrayList<>();
        for (long[] b : blocks) {
            split(b, excluded, out);
        }
        return out;
    }

    /** Adds to out the parts of b outside excluded, halving b until each part is in or out. */
    private static void split(long[] b, long[] excluded, List<long[]> out) {
        if (!overlaps(b, excluded)) {
            out.add(b);
        } else if (b[1] < excluded[1]) {
            split(new long[] {b[0], b[1] + 1}, excluded, out);
            split(new long[] {b[0] | 1L << (31 - b[1]), b[1] + 1}, excluded, out);
        }
    }
}
