// Stand-in for the data-store engine's message consumer; consume finishes the suspended call as
// LocalStore's re-entry methods do.
package datastore;

import kotlin.ResultKt;

public final class MessageConsumer {
    public Object consume(Object message, BlockContinuation frame) {
        frame.label &= Integer.MAX_VALUE;
        ResultKt.throwOnFailure(frame.result);
        return frame.result;
    }
}
