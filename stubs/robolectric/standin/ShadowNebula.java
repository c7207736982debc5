// Stand-in for the native tunnel engine behind constellation.Nebula (not rebuilt here): it keeps
// and logs a state, and lists the config's static hosts with that state as the tunnel status.
package standin;

import constellation.Nebula;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Iterator;

@Implements(Nebula.class)
public class ShadowNebula {
    String config;
    private String state = "created";

    /**
     * Each lifecycle call only sets this state string and logs it, while the native engine acts on
     * a real tunnel, which none of these calls touch.
     */
    private void change(String next, String event) {
        state = next;
        ShadowConstellation.write("INFO", "nebula " + event + " state=" + next);
    }

    @Implementation
    protected void start() {
        change("running", "start");
    }

    @Implementation
    protected void stop() {
        change("stopped", "stop");
    }

    @Implementation
    protected void sleep() {
        change("sleeping", "sleep");
    }

    @Implementation
    protected void wake() {
        change("running", "wake");
    }

    @Implementation
    protected void rebind(String reason) {
        change("running", "rebind reason=" + reason);
    }

    @Implementation
    protected String getTunnelStatus() throws JSONException {
        JSONArray tunnels = new JSONArray();
        JSONObject hosts = new JSONObject(config).optJSONObject("static_host_map");
        for (Iterator<String> it = hosts != null ? hosts.keys() : new JSONObject().keys(); it.hasNext(); ) {
            tunnels.put(new JSONObject().put("vpnIp", it.next()).put("state", state));
        }
        return new JSONObject().put("tunnels", tunnels).toString();
    }
}
