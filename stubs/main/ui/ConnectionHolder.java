// Stand-in for the UI engine itself: it holds the engine's connection state.
package ui;

import bridge.ServiceBridge;
import request.ConnectionRequest;
import state.ConnectionState;

public final class ConnectionHolder {
    public final ConnectionState state = new ConnectionState(new ConnectionRequest(new ServiceBridge()));
}
