// Stand-in for the UI engine's answer slot for one call.
package status;

public interface StatusSink {
    void deliver(String result);
}
