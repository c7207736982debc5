/*
 * Static wrappers around single platform calls with fixed arguments. They build window insets,
 * create ImageReaders backed by GPU-usable hardware buffers, mark the VPN network unmetered, start
 * the VPN service in the foreground and bind to a service with callbacks on a given executor.
 */
package app.vpn;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.ImageFormat;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.hardware.HardwareBuffer;
import android.media.ImageReader;
import android.net.VpnService;
import android.view.WindowInsets;

import com.galravan.cloud.NebulaVPNService;

import binding.ServiceConnectionCallback;

import java.util.concurrent.Executor;

public abstract class WindowCompat {

    /**
     * Insets.of takes left, top, right and bottom, so only the bottom edge gets a nonzero inset.
     */
    public static Insets createBottomInsets(int bottom) {
        return Insets.of(0, 0, 0, bottom);
    }

    public static ImageReader createImageReader(int width, int height) {
        // Up to three images can be acquired at once, and the usage flags let the GPU both render
        // into the buffers and sample from them.
        return ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 3, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE | HardwareBuffer.USAGE_GPU_COLOR_OUTPUT);
    }

    public static WindowInsets.Builder newInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    public static WindowInsets.Builder copyInsetsBuilder(WindowInsets insets) {
        return new WindowInsets.Builder(insets);
    }

    public static void setSystemInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemWindowInsets(insets);
    }

    public static void setStableInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setStableInsets(insets);
    }

    public static void noOp() {}

    public static ImageReader createPrivateImageReader(int width, int height) {
        // PRIVATE format buffers are not readable by the CPU and are only sampled by the GPU; up
        // to seven images can be acquired at once.
        return ImageReader.newInstance(width, height, ImageFormat.PRIVATE, 7, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }

    public static void setUnmetered(VpnService.Builder builder) {
        // From API 29 a VPN network counts as metered unless the builder sets otherwise.
        builder.setMetered(false);
    }

    public static void startForegroundCompat(NebulaVPNService service, Notification notification) {
        // The notification id must be nonzero, and the special-use type must match a foreground
        // service type the service declares.
        service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }

    public static boolean bindServiceCompat(Context context, Intent intent, Executor executor, ServiceConnectionCallback connection) {
        // BIND_AUTO_CREATE starts the service if it is not running; connection callbacks run on
        // the given executor.
        return context.bindService(intent, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY | Context.BIND_INCLUDE_CAPABILITIES, executor, connection);
    }
}
