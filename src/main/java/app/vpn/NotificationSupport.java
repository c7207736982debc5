/*
 * Static helpers that wrap Android platform calls for notifications, files, autofill and receiver
 * registration. The VPN channel is created, looked up and used by notification builders under one
 * shared channel id, so those three methods must keep the same string. A second, separate channel
 * id is used by the availability helpers. The remaining helpers each make one platform call with
 * fixed arguments.
 */
package app.vpn;

import ui.TargetView;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.view.View;

import com.galravan.cloud.MainActivity;
import com.galravan.cloud.NebulaVPNService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;

public abstract class NotificationSupport {

    public static void disableLights(NotificationChannel channel) {
        channel.enableLights(false);
    }

    public static void disableVibration(NotificationChannel channel) {
        channel.enableVibration(false);
    }

    /**
     * Posts to the same channel id that createVpnChannel uses, so that channel must be registered
     * with the NotificationManager before notifications built here are shown.
     */
    public static Notification.Builder createNotificationBuilder(NebulaVPNService service) {
        return new Notification.Builder(service, "cosmos_vpn");
    }

    /**
     * IMPORTANCE_LOW lists the notification without sound or a heads-up popup, which suits a
     * notification that stays up while the tunnel runs.
     */
    public static NotificationChannel createVpnChannel() {
        return new NotificationChannel("cosmos_vpn", "VPN connection", NotificationManager.IMPORTANCE_LOW);
    }

    /**
     * NotificationManager returns null when no channel with this id has been created yet, so
     * callers can use it to check whether createVpnChannel's channel is registered.
     */
    public static NotificationChannel getVpnChannel(NotificationManager manager) {
        return manager.getNotificationChannel("cosmos_vpn");
    }

    /**
     * Unlike the VPN channel, this one uses IMPORTANCE_HIGH, so its notifications may make sound
     * and pop up; the caller supplies the visible name.
     */
    public static NotificationChannel createAvailabilityChannel(String channelName) {
        return new NotificationChannel("com.google.android.gms.availability", channelName, NotificationManager.IMPORTANCE_HIGH);
    }

    public static void hideBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void setChannelDescription(NotificationChannel channel) {
        channel.setDescription("Keeps the Cosmos Cloud VPN tunnel running in the background");
    }

    public static void noOp() {}

    public static void touchCreateOption() {
        StandardOpenOption unused = StandardOpenOption.CREATE;
    }

    public static void touchTruncateOption() {
        StandardOpenOption unused = StandardOpenOption.TRUNCATE_EXISTING;
    }

    public static void touchAppendOption() {
        StandardOpenOption unused = StandardOpenOption.APPEND;
    }

    public static void touchNofollowOption() {
        LinkOption unused = LinkOption.NOFOLLOW_LINKS;
    }

    /**
     * An empty suffix gives the file no extension, whereas a null suffix would add ".tmp"; the
     * file goes in the default temporary directory.
     */
    public static Path createTempFile(FileAttribute<?>[] attributes) throws IOException {
        return Files.createTempFile("tika-external2-", "", attributes);
    }

    /**
     * Pairs with createAvailabilityChannel by id and returns null until that channel exists.
     */
    public static NotificationChannel getAvailabilityChannel(NotificationManager manager) {
        return manager.getNotificationChannel("com.google.android.gms.availability");
    }

    public static void markImportantForAutofill(TargetView view) {
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    }

    /**
     * RECEIVER_NOT_EXPORTED keeps other apps from sending broadcasts to this receiver.
     */
    public static void registerReceiverCompat(MainActivity activity, BroadcastReceiver receiver, IntentFilter filter) {
        activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}
