// The start command (not a test; see README): under Robolectric it launches MainActivity, makes
// the UI calls given in -Dcalls ("method" or "method=file", the file's text being the argument),
// plays the system's part (consent answered, each service start run on one service instance,
// broadcasts delivered) and prints each answer, each message the UI receives and the notification.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import bridge.ServiceBridge;

import com.galravan.cloud.MainActivity;
import com.galravan.cloud.NebulaVPNService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public final class AppLauncher {
    private MainActivity activity;
    private NebulaVPNService service;
    private int startId;
    private int shownMessages;
    private String shownNotification = "none";

    @Test
    public void launch() throws IOException {
        // The system asks the user for VPN consent; playSystem answers yes.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        service = Robolectric.buildService(NebulaVPNService.class).create().get();
        playSystem();
        ServiceBridge bridge = activity.connectionHolder.state.request.bridge;
        for (String call : System.getProperty("calls", "").trim().split("\\s+")) {
            if (call.isEmpty()) {
                continue;
            }
            String[] parts = call.split("=", 2);
            String argument = parts.length > 1 ? new String(Files.readAllBytes(Paths.get(parts[1])), StandardCharsets.UTF_8) : null;
            System.out.println("== UI calls " + parts[0]);
            bridge.call(activity.vpnComponent, parts[0], argument, answer -> System.out.println("== answer to " + parts[0] + ": " + answer));
            playSystem();
        }
    }

    /** Does what the system would until nothing is left to do, printing what the UI sees. */
    private void playSystem() {
        boolean busy = true;
        while (busy) {
            busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult consent;
            // Unlike the system, which shows a consent dialog to the user, this always answers
            // requests with code 1001 with RESULT_OK and no data, and it only prints other
            // activities started for a result and never answers them.
            while ((consent = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                if (consent.requestCode == 1001) {
                    System.out.println("== system: VPN consent granted");
                    shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
                    busy = true;
                } else {
                    System.out.println("== system: asks the user for " + consent.intent.getAction());
                }
            }
            Intent start;
            // Unlike Android, which delivers each start to the service its intent names, this
            // sends every started-service intent to the one NebulaVPNService instance built in
            // launch.
            while ((start = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
                service.onStartCommand(start, 0, ++startId);
                busy = true;
            }
        }
        ServiceBridge bridge = activity.connectionHolder.state.request.bridge;
        for (; shownMessages < bridge.sent.size(); shownMessages++) {
            System.out.println("== UI receives: " + bridge.sent.get(shownMessages));
        }
        Notification n = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        String shown = "none";
        if (n != null) {
            shown = n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
            for (Notification.Action action : n.actions) {
                shown += " [" + action.title + "]";
            }
        }
        if (!shown.equals(shownNotification)) {
            System.out.println("== notification: " + shown);
            shownNotification = shown;
        }
    }
}
