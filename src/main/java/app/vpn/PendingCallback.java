package app.vpn;

import status.StatusSink;

/**
 * A queued request that is answered once with the tunnel status.
 */
public final class PendingCallback {
  /** Set to {@code true} once the callback has been invoked; skipped on subsequent sweeps. */
  public boolean handled;

  /** Receives the tunnel status. */
  public final StatusSink callback;

  /**
   * handled starts false; a VpnStateReceiver sweep in mode 1 sets it once the callback is
   * answered.
   */
  public PendingCallback(StatusSink callback) {
    this.callback = callback;
  }
}
