package datastore;

import coroutine.ContinuationBase;
import sync.AsyncLock;

public final class StoreOwnerContinuation extends ContinuationBase {
    public LocalStore store;
    public AsyncLock lock;
    public int label;
    public Object result;
    public final LocalStore owner;

    public StoreOwnerContinuation(LocalStore owner, ContinuationBase completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object resume(Object result) {
        this.result = result;
        // Sets the sign bit of label, then re-enters the static awaitOwner with the owner and this
        // frame.
        this.label |= Integer.MIN_VALUE;
        return LocalStore.awaitOwner(this.owner, this);
    }
}
