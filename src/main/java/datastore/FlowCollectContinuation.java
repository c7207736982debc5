package datastore;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import shared.SharedState;
import sync.LockHandle;

public final class FlowCollectContinuation extends ContinuationImpl {
    public SharedState state;
    public LockHandle lock;
    public Object result;
    public int label;
    public final SharedState owner;

    public FlowCollectContinuation(SharedState owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the sign bit of label, then re-enters collect on the owning SharedState with
        // this frame.
        this.label |= Integer.MIN_VALUE;
        return this.owner.collect(this);
    }
}
