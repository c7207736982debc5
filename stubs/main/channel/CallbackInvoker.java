// Stand-in for the UI engine's method channel: calls go to the bridge.
package channel;

import bridge.ServiceBridge;
import status.StatusSink;

public final class CallbackInvoker {
    private final ServiceBridge bridge;
    private final String name;

    public CallbackInvoker(ServiceBridge bridge, String name, int flags) {
        this.bridge = bridge;
        this.name = name;
    }

    /** Sends a message to the UI. */
    public void invokeMethod(String method, Object arguments, Object callback) {
        // The callback is ignored; a real channel hands it the UI's reply.
        bridge.sent.add(name + " " + method + " " + arguments);
    }

    /** Registers the handler of the UI's calls on this channel. */
    public void setMethodCallHandler(Handler handler) {
        bridge.handlers.put(name, handler);
    }

    public interface Handler {
        void onMethodCall(String method, Object arguments, StatusSink result);
    }
}
