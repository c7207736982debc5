package datastore;

import coroutine.ContinuationBase;
import shared.SharedState;
import sync.LockHandle;

public final class FlowCollectContinuation extends ContinuationBase {
    public SharedState state;
    public LockHandle lock;
    public Object result;
    public int resultState;
    public final SharedState owner;

    public FlowCollectContinuation(SharedState owner, ContinuationBase completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object resume(Object result) {
        this.result = result;
        // Sets the sign bit of resultState, then re-enters collect on the owning SharedState with
        // this frame.
        this.resultState |= Integer.MIN_VALUE;
        return this.owner.collect(this);
    }
}
