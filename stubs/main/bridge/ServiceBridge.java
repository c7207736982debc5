// Stand-in for the UI engine's message bridge: it keeps each message sent to the UI, so a run can
// show it, and passes the UI's calls to the handler registered for their channel.
package bridge;

import channel.CallbackInvoker;
import status.StatusSink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ServiceBridge {
    /** Each message sent to the UI, as "channel method arguments". */
    public final List<String> sent = new ArrayList<>();
    public final Map<String, CallbackInvoker.Handler> handlers = new HashMap<>();

    /** A call made by the UI on a channel; result receives the answer. */
    public void call(String channel, String method, Object arguments, StatusSink result) {
        handlers.get(channel).onMethodCall(method, arguments, result);
    }
}
