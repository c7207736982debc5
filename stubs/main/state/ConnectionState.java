// Stand-in for the UI engine's connection state.
package state;

import request.ConnectionRequest;

public final class ConnectionState {
    public final ConnectionRequest request;

    public ConnectionState(ConnectionRequest request) {
        this.request = request;
    }
}
