// Stand-in for the UI engine's connection request.
package request;

import bridge.ServiceBridge;

public final class ConnectionRequest {
    public final ServiceBridge bridge;

    public ConnectionRequest(ServiceBridge bridge) {
        this.bridge = bridge;
    }
}
