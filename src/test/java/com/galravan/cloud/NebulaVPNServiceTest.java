/*
 * Robolectric tests of NebulaVPNService that call onStartCommand directly, with an action and an
 * optional config extra, and then drain the main looper. Each test reads the outcome from what the
 * service leaves behind. That means status and tunnel status broadcasts, the addresses, routes and
 * DNS servers recorded by the VPN builder's shadow, and the saved config and log.txt in the app's
 * files directory. It also means notification 1 and the service's own fields such as status,
 * nebula and its network callback. Tests write underlayFingerprint and lastReconnectTime directly
 * to steer rebind timing. The last test checks the value semantics of the Route and UnsafeRoute
 * proxies.
 */
package com.galravan.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;

import constellation.Nebula;
import constellation.Route;
import constellation.UnsafeRoute;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import standin.ShadowVpnBuilder;

@RunWith(RobolectricTestRunner.class)
public class NebulaVPNServiceTest {
    static final String CONFIG = "{\"client_ip\":\"10.9.0.7\",\"cstln_ip_range\":\"10.9.0.0/16\","
            + "\"static_host_map\":{\"10.9.0.1\":[\"203.0.113.10:4242\",\"192.168.1.5:4242\"]}}";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only created, never started through the system, so each test calls onStartCommand by hand.
     */
    private final NebulaVPNService service = Robolectric.buildService(NebulaVPNService.class).create().get();
    /**
     * Where a successful start keeps its config and where a system start looks for one.
     */
    private final File saved = new File(app.getFilesDir(), "last_vpn_config.json");

    private void send(String action, String config) {
        Intent intent = new Intent(app, NebulaVPNService.class).setAction(action);
        // Flags 0 and start id 1 every time; with no config the intent carries no extra at all.
        service.onStartCommand(config == null ? intent : intent.putExtra("config", config), 0, 1);
        // Broadcasts and posted work run on the main looper, so it is drained before any check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowVpnBuilder builder() {
        // The shadow keeps lists of the addresses, routes and DNS servers given to the builder.
        return Shadow.extract(service.getVpnBuilder());
    }

    /** The extra of each broadcast of this action, in order. */
    private List<String> broadcasts(String action, String extra) {
        List<String> values = new ArrayList<>();
        // Walks every broadcast sent during the test, so a value broadcast twice shows up twice.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                values.add(intent.getStringExtra(extra));
            }
        }
        return values;
    }

    private String notification() {
        // Notification id 1; null once it is cancelled or was never posted.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        // Text followed by the first action's title, e.g. Connected with a Disconnect action gives
        // "Connected [Disconnect]".
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT) + " [" + n.actions[0].title + "]";
    }

    private String log() throws IOException {
        // Throws if the service never wrote log.txt.
        return new String(Files.readAllBytes(new File(app.getFilesDir(), "log.txt").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void startBuildsTheInterfaceStartsTheTunnelAndSavesTheConfig() throws IOException {
        send("start", CONFIG);
        assertEquals(Arrays.asList("connecting", "connected"), broadcasts("com.galravan.cloud.VPN_STATUS", "Status"));
        // The client address gets a /24 prefix even though the overlay range is /16.
        assertEquals(Arrays.asList("10.9.0.7/24"), builder().addresses);
        assertEquals(Arrays.asList("10.9.0.0/16"), builder().routes);
        assertEquals(Arrays.asList("10.9.0.1"), builder().dnsServers);
        assertEquals("{\"tunnels\":[{\"vpnIp\":\"10.9.0.1\",\"state\":\"running\"}]}", service.nebula.getTunnelStatus());
        // Saved byte for byte as received, so a later system start can replay it.
        assertEquals(CONFIG, new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        assertEquals("Connected [Disconnect]", notification());
        assertTrue(log().contains("INFO VPN connection established successfully\n"));
    }

    @Test
    public void overlayRouteAndDnsFallBackWithoutTheRange() {
        send("start", "{\"client_ip\":\"192.168.201.7\"}");
        assertEquals(Arrays.asList("192.168.201.0/24"), builder().routes);
        assertEquals(Arrays.asList("192.168.201.1"), builder().dnsServers);
    }

    @Test
    public void dnsServersFromTheConfigAreTrimmedAndBlanksSkipped() {
        // The replace puts cstln_dns_addresses at the front of the object; its list holds two
        // names, an empty item and a blank one, and only the two names are kept, trimmed, in place
        // of the default.
        send("start", CONFIG.replace("{\"client", "{\"cstln_dns_addresses\":\" 10.9.0.53 ,, ,10.9.0.54\",\"client"));
        assertEquals(Arrays.asList("10.9.0.53", "10.9.0.54"), builder().dnsServers);
    }

    @Test
    public void exitNodeRoutesAreAddedOnlyWithAViaAddress() {
        // "}}" occurs once in CONFIG, at its very end, so the via address becomes the last
        // top-level field.
        send("start", CONFIG.replace("}}", "},\"cstln_config_via_ip\":\"10.9.0.1\"}"));
        List<String> routes = builder().routes;
        // The overlay range stays the first route.
        assertEquals("10.9.0.0/16", routes.get(0));
        // All of IPv4 less the overlay range and the hosts' public address; private ones stay.
        assertTrue(routes.containsAll(Arrays.asList("0.0.0.0/5", "128.0.0.0/2", "203.0.113.11/32", "192.0.0.0/5")));
        assertFalse(routes.contains("203.0.113.10/32"));
        assertFalse(routes.subList(1, routes.size()).stream().anyMatch(r -> r.startsWith("10.9.")));
        // The config handed to the engine gains one unsafe route covering all of IPv4 via that
        // address; the slash appears escaped as \/ in the JSON text.
        assertTrue(service.getConfig().contains("\"unsafe_routes\":[{\"route\":\"0.0.0.0\\/0\",\"via\":\"10.9.0.1\"}]"));
    }

    @Test
    public void aMissingConfigOrClientAddressEndsInErrorAndSavesNothing() {
        send("start", null);
        // No config at all fails with error and no connecting broadcast first.
        assertEquals("error", service.status);
        send("start", "{\"cstln_ip_range\":\"10.9.0.0/16\"}");
        // The lone error comes from the missing config; the missing client address fails only
        // after connecting was broadcast.
        assertEquals(Arrays.asList("error", "connecting", "error"), broadcasts("com.galravan.cloud.VPN_STATUS", "Status"));
        assertNull(service.nebula);
        // A failed start writes no saved config.
        assertFalse(saved.exists());
    }

    @Test
    public void aSecondStartStopsTheRunningTunnelFirst() {
        send("start", CONFIG);
        Nebula first = service.nebula;
        send("start", CONFIG);
        // The second start stopped the first tunnel rather than leaving it running beside the new
        // one.
        assertTrue(first.getTunnelStatus().contains("\"state\":\"stopped\""));
        assertTrue(service.nebula.getTunnelStatus().contains("\"state\":\"running\""));
    }

    @Test
    public void stopTearsDownAndForgetsTheConfig() throws IOException {
        send("start", CONFIG);
        Nebula nebula = service.nebula;
        send("stop", null);
        assertEquals("disconnected", service.status);
        assertTrue(nebula.getTunnelStatus().contains("\"state\":\"stopped\""));
        // The service drops its engine and deletes the saved config, so nothing is left for a
        // system start to restore.
        assertNull(service.nebula);
        assertFalse(saved.exists());
        // The network callback has been unregistered.
        assertTrue(shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks().isEmpty());
        assertNull(notification());
    }

    @Test
    public void statusAndTunnelStatusAreBroadcastAgain() {
        // Before any start the tunnel status is an empty tunnel list, and no status is broadcast.
        send("tunnelStatus", null);
        send("start", CONFIG);
        // status rebroadcasts the current status even though it has not changed, hence connected
        // appears twice.
        send("status", null);
        send("tunnelStatus", null);
        assertEquals(Arrays.asList("connecting", "connected", "connected"), broadcasts("com.galravan.cloud.VPN_STATUS", "Status"));
        assertEquals(Arrays.asList("{\"tunnels\":[]}", service.nebula.getTunnelStatus()),
                broadcasts("com.galravan.cloud.VPN_TUNNEL_STATUS", "TunnelStatus"));
    }

    @Test
    public void systemStartRestoresTheSavedConfigOrStops() throws IOException {
        // No action and no saved config: the service stops itself and builds no engine.
        send(null, null);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(service.nebula);

        Files.write(saved.toPath(), CONFIG.getBytes(StandardCharsets.UTF_8));
        // The action the system uses for VPN services (VpnService.SERVICE_INTERFACE) replays the
        // saved config and connects.
        send("android.net.VpnService", null);
        assertEquals("connected", service.status);
        assertEquals(CONFIG, service.getConfig());
    }

    @Test
    public void reconnectIsOfferedOnTheMoveIntoError() throws IOException {
        Files.write(saved.toPath(), CONFIG.getBytes(StandardCharsets.UTF_8));
        // {} has no client address, so this start fails while the saved file from before stays in
        // place.
        send("start", "{}");
        assertEquals("error", service.status);
        // Moving into error posts a notification whose action offers Reconnect.
        assertEquals("Disconnected [Reconnect]", notification());
        // reconnect uses the saved config, not the config of the failed start.
        send("reconnect", null);
        assertEquals("connected", service.status);
    }

    @Test
    public void underlayChangesRebindAtOnceOrOnceAfterTheWindow() throws IOException {
        send("start", CONFIG);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network the service already knows, so the event is ignored.
        service.getNetworkCallback().onAvailable(cm.getActiveNetwork());
        assertTrue(log().contains("Underlay unchanged, ignoring network event"));

        // Inside the window since the connection: one deferred rebind for two changes.
        service.underlayFingerprint = "before";
        service.getNetworkCallback().onLost(cm.getActiveNetwork());
        // Set again so the second event also counts as a change.
        service.underlayFingerprint = "before";
        service.getNetworkCallback().onCapabilitiesChanged(cm.getActiveNetwork(), null);
        assertTrue(service.backgroundRetryScheduled);
        // Counts occurrences as pieces minus one; split drops trailing empty strings, which is
        // harmless here because each log line ends in a newline.
        assertEquals(1, log().split("Pending rebind scheduled").length - 1);
        // 5250 ms is enough for the deferred rebind to run, and running it clears the flag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5250));
        assertFalse(service.backgroundRetryScheduled);
        assertTrue(log().contains("Waking Nebula reason=rebind"));

        // After the window: a rebind at once.
        long before = service.lastReconnectTime = System.currentTimeMillis() - 5001;
        service.underlayFingerprint = "before";
        service.getNetworkCallback().onLinkPropertiesChanged(cm.getActiveNetwork(), null);
        assertTrue(log().contains("INFO nebula rebind reason=network change state=running"));
        // The immediate rebind stamps a new reconnect time.
        assertNotEquals(before, service.lastReconnectTime);
    }

    @Test
    public void screenAndDozePutTheTunnelToSleepAndWakeIt() {
        send("start", CONFIG);
        String[] expected = {"sleeping", "running", "sleeping", "running"};
        String[] actions = {Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON, PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED, PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED};
        for (int i = 0; i < actions.length; i++) {
            // Idle mode is true only at i == 2, so the first idle-mode broadcast puts the tunnel
            // to sleep and the second wakes it.
            shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsDeviceIdleMode(i == 2);
            // Each broadcast is followed by draining the looper and a check, so the state
            // alternates: screen off sleeps, screen on wakes.
            app.sendBroadcast(new Intent(actions[i]));
            shadowOf(Looper.getMainLooper()).idle();
            // The action doubles as the failure message, naming the step that went wrong.
            assertTrue(actions[i], service.nebula.getTunnelStatus().contains("\"state\":\"" + expected[i] + "\""));
        }
    }

    @Test
    public void routeProxiesCompareHashAndPrintByValue() {
        Route a = new Route();
        Route b = new Route();
        // Two fresh routes with nothing set are equal.
        assertEquals(a, b);
        a.setNetwork("10.9.0.0/16");
        a.setVia("10.9.0.1");
        assertNotEquals(a, b);
        b.setNetwork("10.9.0.0/16");
        b.setVia("10.9.0.1");
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        // Fields print as Name:value, each followed by a comma, the last one included.
        assertEquals("Route{Network:10.9.0.0/16,Via:10.9.0.1,}", a.toString());

        UnsafeRoute u = new UnsafeRoute();
        UnsafeRoute v = new UnsafeRoute();
        u.setRoute("0.0.0.0/0");
        u.setVia("10.9.0.1");
        v.setRoute("0.0.0.0/0");
        v.setVia("10.9.0.1");
        u.setMTU(1300);
        // MTU takes part in equality, so routes with the same route and via differ until their
        // MTUs match.
        assertNotEquals(u, v);
        v.setMTU(1300);
        assertEquals(u, v);
        assertEquals(u.hashCode(), v.hashCode());
        assertEquals("UnsafeRoute{Route:0.0.0.0/0,Via:10.9.0.1,MTU:1300,}", u.toString());
    }
}
