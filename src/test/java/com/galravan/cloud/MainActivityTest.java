/*
 * Robolectric tests of MainActivity from both ends. Each test plays the UI by calling the vpn
 * channel through the bridge, and plays the service by sending its status broadcasts. It then
 * checks what the activity did in between: service starts from the application's queue of started
 * services, consent and permission requests from the activity's shadow, and messages pushed to the
 * UI from the bridge's sent list. Every test gets its own resumed activity. The activity starts
 * the service with action status while it is set up, so tests drain that start before they check
 * their own.
 */
package com.galravan.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import bridge.ServiceBridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    /**
     * The bridge the activity registered its channel handler on: calls made here reach that
     * handler, and whatever the activity sends to the UI lands in bridge.sent.
     */
    private final ServiceBridge bridge = activity.connectionHolder.state.request.bridge;
    private final List<String> answers = new ArrayList<>();

    private void call(String method, String argument) {
        // answers::add is the result sink, so every answer is appended here in order. That holds
        // whether it is given at once or later, when a broadcast arrives.
        bridge.call("com.galravan.cloud/vpn", method, argument, answers::add);
    }

    /** The action of the next service start, with its config when it has one. */
    private String nextServiceStart() {
        // Pops the oldest start not yet read, so each call moves on by one; once the queue is
        // empty it gives null.
        Intent intent = shadowOf(app).getNextStartedService();
        // Joins the action and the config extra with a space, e.g. action start with config {}
        // gives "start {}", while a start with no config extra gives the action alone, e.g.
        // "stop".
        return intent == null ? null : intent.getAction() + (intent.hasExtra("config") ? " " + intent.getStringExtra("config") : "");
    }

    private void broadcast(String action, String extra, String value) {
        // setPackage keeps the broadcast inside the app, where the activity's receivers get it; a
        // null value sends it with no extra at all, which exercises the activity's fallback for a
        // missing value.
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        app.sendBroadcast(value == null ? intent : intent.putExtra(extra, value));
        // Receivers run on the main looper, so it is drained before the caller checks what they
        // did.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowActivity.IntentForResult startWithConsentAsked() {
        // A non-null prepare result means VPN consent is not yet given, so a start must ask for it
        // by launching that intent.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        // Takes the status start made during setup, so later reads see only what the start call
        // causes.
        assertEquals("status", nextServiceStart());
        call("start", "{\"client_ip\":\"10.9.0.7\"}");
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1001, consent.requestCode);
        return consent;
    }

    @Test
    public void grantedConsentStartsTheServiceWithTheConfigAndAsksForNotifications() {
        shadowOf(activity).receiveResult(startWithConsentAsked().intent, Activity.RESULT_OK, null);
        assertEquals("start {\"client_ip\":\"10.9.0.7\"}", nextServiceStart());
        assertEquals(1002, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList("android.permission.POST_NOTIFICATIONS"), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void grantedNotificationsAreNotAskedAgain() {
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        nextServiceStart();
        // Consent given before: the service starts at once.
        ShadowVpnService.setPrepareResult(null);
        call("start", "{}");
        assertEquals("start {}", nextServiceStart());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void refusedConsentShowsAToast() {
        shadowOf(activity).receiveResult(startWithConsentAsked().intent, Activity.RESULT_CANCELED, null);
        assertEquals("VPN permission denied!", ShadowToast.getTextOfLatestToast());
        // The setup start was already taken inside startWithConsentAsked, so null shows the
        // refusal started nothing.
        assertNull(nextServiceStart());
    }

    @Test
    public void stopAndStatusCalls() {
        nextServiceStart();
        call("stop", null);
        assertEquals("stop", nextServiceStart());
        // Asked before any status broadcast, this is answered disconnected; the call after the
        // connected broadcast is answered connected, so the answer follows the last status
        // received.
        call("status", null);
        broadcast("com.galravan.cloud.VPN_STATUS", "Status", "connected");
        call("status", null);
        assertEquals(Arrays.asList("disconnected", "connected"), answers);
    }

    @Test
    public void statusBroadcastsReachTheUi() {
        broadcast("com.galravan.cloud.VPN_STATUS", "Status", "connecting");
        broadcast("com.galravan.cloud.VPN_STATUS", "Status", null);
        assertEquals(Arrays.asList("com.galravan.cloud/vpn onStatusChange {status=connecting}",
                "com.galravan.cloud/vpn onStatusChange {status=unknown}"), bridge.sent);
    }

    @Test
    public void tunnelStatusAnswersEachPendingCallOnce() {
        nextServiceStart();
        call("tunnelStatus", null);
        call("tunnelStatus", null);
        assertEquals("tunnelStatus", nextServiceStart());
        broadcast("com.galravan.cloud.VPN_TUNNEL_STATUS", "TunnelStatus", "{\"tunnels\":[{\"vpnIp\":\"10.9.0.1\"}]}");
        assertTrue(activity.tunnels.isEmpty());
        call("tunnelStatus", null);
        // The missing extra answers the third call with an empty tunnel list, and the first two
        // calls are not answered again, so exactly three answers are expected.
        broadcast("com.galravan.cloud.VPN_TUNNEL_STATUS", "TunnelStatus", null);
        assertEquals(Arrays.asList("{\"tunnels\":[{\"vpnIp\":\"10.9.0.1\"}]}", "{\"tunnels\":[{\"vpnIp\":\"10.9.0.1\"}]}",
                "{\"tunnels\":[]}"), answers);
    }

    @Test
    public void receiversAreUnregisteredOnPause() {
        controller.pause();
        broadcast("com.galravan.cloud.VPN_STATUS", "Status", "connected");
        assertTrue(bridge.sent.isEmpty());
        // Receivers are matched by identity against the activity's two receiver fields; other
        // receivers that are still registered do not fail this check.
        assertFalse(shadowOf(app).getRegisteredReceivers().stream().anyMatch(r -> r.broadcastReceiver == activity.stateReceiver || r.broadcastReceiver == activity.tunnelStatusReceiver));
    }
}
