package app.vpn;

import bridge.ServiceBridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.PowerManager;

import com.galravan.cloud.MainActivity;
import com.galravan.cloud.NebulaVPNService;

import state.ConnectionState;
import request.ConnectionRequest;
import channel.CallbackInvoker;

import constellation.Constellation;
import constellation.Nebula;

import java.util.Collections;
import java.util.Map;

/**
 * {@link BroadcastReceiver} shared by {@link MainActivity} and
 * {@link NebulaVPNService}. The {@code mode} field selects which arm of
 * {@link #onReceive} runs: 0 pushes a status change to the activity,
 * 1 answers the activity's pending callbacks with the tunnel status, and
 * any other value reacts to screen and doze events in the service.
 */
public final class VpnStateReceiver extends BroadcastReceiver {
  public final int mode;
  public final ContextWrapper target;

  /**
   * @param target the {@link MainActivity} (modes 0 and 1) or the
   *     {@link NebulaVPNService} (any other mode).
   * @param mode selects the dispatch arm.
   */
  public VpnStateReceiver(ContextWrapper target, int mode) {
    this.mode = mode;
    this.target = target;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    // Each arm casts target to a different class, so mode must match the target passed in.
    switch (this.mode) {
      case 0:
        System.out.println("activity.onReceive");
        String status;
        if (intent != null) {
          status = intent.getStringExtra("Status");
        } else {
          status = null;
        }
        // A missing extra or a null intent becomes "unknown", so status is never set to null
        // here.
        if (status == null) {
          status = "unknown";
        }
        MainActivity activity = (MainActivity) this.target;
        // Stored before the bridge check, so the latest status is kept even when nothing is
        // listening.
        activity.status = status;
        ConnectionState snap = activity.connectionHolder.state;
        ConnectionRequest req = snap != null ? snap.request : null;
        ServiceBridge bridge = req != null ? req.bridge : null;
        // Without a request and bridge there is nobody to notify; the status stays only in
        // status.
        if (bridge != null) {
          CallbackInvoker invoker = new CallbackInvoker(bridge, activity.vpnComponent, 20);
          Map<String, String> map = Collections.singletonMap("status", status);
          invoker.invokeMethod("onStatusChange", map, null);
          return;
        }
        return;
      case 1:
        String tunnelStatus;
        if (intent != null) {
          tunnelStatus = intent.getStringExtra("TunnelStatus");
        } else {
          tunnelStatus = null;
        }
        if (tunnelStatus == null) {
          tunnelStatus = ((MainActivity) this.target).emptyTunnelStatus;
        }
        MainActivity tunnelActivity = (MainActivity) this.target;
        // Other code that adds to or reads tunnels must lock the same list.
        synchronized (tunnelActivity.tunnels) {
          for (PendingCallback pending : tunnelActivity.tunnels) {
            if (!pending.handled) {
              // Marked before delivery, so a callback is never answered twice even if deliver
              // re-enters.
              pending.handled = true;
              pending.callback.deliver(tunnelStatus);
            }
          }
          // Cleared after the loop, because removing inside the for-each would throw
          // ConcurrentModificationException.
          tunnelActivity.tunnels.clear();
        }
        return;
      default:
        final String action;
        if (intent != null) {
          action = intent.getAction();
        } else {
          action = null;
        }
        if (action != null) {
          NebulaVPNService service = (NebulaVPNService) this.target;
          switch (action) {
            case "android.intent.action.SCREEN_OFF":
              service.logDebugMessage("Screen off, putting Nebula to sleep");
              Nebula nebula = service.nebula;
              if (nebula != null) {
                try {
                  nebula.sleep();
                } catch (Exception e) {
                  // Logged, not rethrown, so a sleep failure leaves the receiver returning
                  // normally.
                  service.logErrorWithException("Failed to put Nebula to sleep", e);
                }
              }
              return;
            case "android.intent.action.SCREEN_ON":
              service.logDebugMessage("Screen on, waking Nebula");
              service.wakeNebula("screen on");
              return;
            case "android.os.action.DEVICE_IDLE_MODE_CHANGED":
              PowerManager pm;
              Object systemService = service.getSystemService(Context.POWER_SERVICE);
              if (systemService instanceof PowerManager) {
                pm = (PowerManager) systemService;
              } else {
                pm = null;
              }
              // With no PowerManager the event is treated as a doze exit, so Nebula is woken.
              if (pm == null || !pm.isDeviceIdleMode()) {
                Constellation.logDebug("Device exited doze mode, waking Nebula");
                service.wakeNebula("doze exit");
                return;
              }
              Constellation.logDebug("Device entered doze mode, putting Nebula to sleep");
              Nebula idleNebula = service.nebula;
              if (idleNebula != null) {
                try {
                  idleNebula.sleep();
                } catch (Exception e) {
                  service.logErrorWithException("Failed to put Nebula to sleep", e);
                }
              }
              return;
            default:
              return;
          }
        }
        return;
    }
  }
}
