/*
 * Turns connectivity events into checks of the service's underlay fingerprint and rebinds the
 * running Nebula instance only when that fingerprint changes. It reads and writes several fields
 * on the service it holds: the last fingerprint, the last reconnect time, the pending-retry flag
 * and the handler that runs the deferred rebind. Available, lost, capability and link-property
 * events all end in checkUnderlayChange. An unavailable event is only logged.
 */
package app.vpn;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.galravan.cloud.NebulaVPNService;

import constellation.Constellation;
import constellation.Nebula;

import java.util.Objects;

/**
 * Watches network events and rebinds the running Nebula instance when the
 * underlay fingerprint changes.
 *
 * <p>Rebinds are spaced at least 5000 ms apart; a change inside that window
 * schedules a single deferred rebind through the service's handler.</p>
 */
public final class UnderlayNetworkCallback extends ConnectivityManager.NetworkCallback {
  /**
   * Owns no state of its own; every value that checkUnderlayChange reads or updates lives on this
   * service.
   */
  public final NebulaVPNService service;

  public UnderlayNetworkCallback(NebulaVPNService service) {
    this.service = service;
  }

  @Override
  public final void onAvailable(Network network) {
    super.onAvailable(network);
    Constellation.logInfo("Network became available network=" + network);
    // A newly available network triggers no rebind unless the service computes a different
    // fingerprint from before.
    checkUnderlayChange("available network=" + network);
  }

  @Override
  public final void onLost(Network network) {
    super.onLost(network);
    Constellation.logWarn("Network connection lost network=" + network);
    checkUnderlayChange("lost network=" + network);
  }

  @Override
  public final void onUnavailable() {
    super.onUnavailable();
    // No fingerprint check is made here, so this event never rebinds or schedules a rebind.
    Constellation.logWarn("Network became unavailable");
  }

  @Override
  public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
    super.onCapabilitiesChanged(network, networkCapabilities);
    // Capability updates can arrive often; comparing fingerprints filters out those that leave the
    // underlay unchanged.
    checkUnderlayChange("capabilities network=" + network);
  }

  @Override
  public final void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
    super.onLinkPropertiesChanged(network, linkProperties);
    checkUnderlayChange("link-properties network=" + network);
  }

  /**
   * Compares the current underlay fingerprint with the last one and, if it
   * changed, rebinds Nebula right away or, within 5000 ms of the last
   * rebind, schedules one deferred rebind.
   */
  public final void checkUnderlayChange(String trigger) {
    String newFp = this.service.computeUnderlayFingerprint();
    // Objects.equals treats two nulls as equal, so a null fingerprint seen twice is ignored, but a
    // change between null and a value counts.
    if (Objects.equals(newFp, this.service.underlayFingerprint)) {
      Constellation.logDebug("Underlay unchanged, ignoring network event trigger=" + trigger);
      return;
    }
    Constellation.logInfo("Underlay network changed trigger=" + trigger + " fingerprint=" + newFp);
    // The new fingerprint is stored before the rate-limit and availability checks, so a change
    // that is deferred or skipped here is not seen again by later events with the same
    // fingerprint.
    this.service.underlayFingerprint = newFp;
    long now = System.currentTimeMillis();
    long timeSinceLastReconnect = now - this.service.lastReconnectTime;
    Constellation.logDebug("Network change detected time_since_last_reconnection=" + timeSinceLastReconnect + "ms");
    Nebula nebula = this.service.nebula;
    if (nebula != null) {
      // The bound is inclusive. For example, a change 1200 ms after the last rebind waits 5250 -
      // 1200 = 4050 ms, landing 250 ms after the 5000 ms window ends.
      if (timeSinceLastReconnect <= 5000L) {
        Constellation.logDebug("Reconnection rate limited remaining_delay=" + (5000L - timeSinceLastReconnect) + "ms");
        long delayMs = 5250L - timeSinceLastReconnect;
        // Only the first change while the flag is false posts the runnable; while it stays true,
        // later changes in the window return without posting.
        if (!this.service.backgroundRetryScheduled) {
          this.service.backgroundRetryScheduled = true;
          this.service.handler.postDelayed(this.service.rebindRunnable, delayMs);
          Constellation.logDebug("Pending rebind scheduled delay=" + delayMs + "ms");
          return;
        }
        return;
      }
      // lastReconnectTime moves only when a rebind actually happens, so a skipped reconnection
      // does not start a new rate-limit window.
      if (this.service.isNetworkAvailable()) {
        Constellation.logInfo("Network available, rebinding Nebula UDP sockets and rechecking static hosts");
        // DNS is pushed before the sockets are rebound.
        this.service.pushUnderlayDns();
        nebula.rebind("network change");
        // The timestamp is the one captured before the DNS push and rebind, so the next window is
        // measured from the start of this check.
        this.service.lastReconnectTime = now;
        return;
      }
      Constellation.logWarn("Network unavailable, skipping VPN reconnection");
    }
  }
}
