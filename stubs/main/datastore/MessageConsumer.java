// Stand-in for the data-store engine's message consumer; consume finishes the suspended call as
// LocalStore's re-entry methods do.
package datastore;


public final class MessageConsumer {
    public Object consume(Object message, BlockContinuation frame) {
        frame.label &= Integer.MAX_VALUE;
        return LocalStore.finish(frame.result);
    }
}
