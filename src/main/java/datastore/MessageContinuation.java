package datastore;

import async.DeferredResult;
import coroutine.ContinuationBase;

public final class MessageContinuation extends ContinuationBase {
    public Object message;
    public LocalStore store;
    public DeferredResult deferred;
    public int label;
    public Object result;
    public final LocalStore owner;

    public MessageContinuation(LocalStore owner, ContinuationBase completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object resume(Object result) {
        this.result = result;
        // Sets the sign bit of label, then re-enters handleMessage with a null message. The
        // message and deferred are kept in this frame.
        this.label |= Integer.MIN_VALUE;
        return LocalStore.handleMessage(this.owner, null, this);
    }
}
