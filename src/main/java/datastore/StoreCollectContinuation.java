package datastore;

import coroutine.ContinuationBase;
import sync.AsyncLock;

public final class StoreCollectContinuation extends ContinuationBase {
    public LocalStore store;
    public AsyncLock lock;
    public Object result;
    public int label;
    public final LocalStore owner;

    public StoreCollectContinuation(LocalStore owner, ContinuationBase completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object resume(Object result) {
        this.result = result;
        // Sets the sign bit of label, then re-enters collectState with the owner and this frame.
        this.label |= Integer.MIN_VALUE;
        return LocalStore.collectState(this.owner, this);
    }
}
