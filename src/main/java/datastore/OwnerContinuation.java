/*
 * Suspend frame for SharedState.load. It keeps the state across a suspension and re-enters load
 * with this frame.
 */
package datastore;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import shared.SharedState;

public final class OwnerContinuation extends ContinuationImpl {
    public SharedState state;
    public int label;
    public Object result;
    public final SharedState owner;

    public OwnerContinuation(SharedState owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.owner.load(this);
    }
}
