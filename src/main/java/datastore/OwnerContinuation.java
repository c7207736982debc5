package datastore;

import coroutine.ContinuationBase;
import shared.SharedState;

public final class OwnerContinuation extends ContinuationBase {
    public SharedState state;
    public int label;
    public Object result;
    public final SharedState owner;

    public OwnerContinuation(SharedState owner, ContinuationBase completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object resume(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        // Sets the sign bit of label, then re-enters load on the owning SharedState with this
        // frame.
        return this.owner.load(this);
    }
}
