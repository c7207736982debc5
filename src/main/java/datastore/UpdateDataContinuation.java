/*
 * Suspend frame for LocalStore.updateData. It keeps the store, the read state and a locked flag
 * across a suspension.
 */
package datastore;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class UpdateDataContinuation extends ContinuationImpl {
    public LocalStore store;
    public ReadState state;
    public boolean locked;
    public Object result;
    public int label;
    public final LocalStore owner;

    public UpdateDataContinuation(LocalStore owner, Continuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the sign bit of label, then re-enters updateData with false and this frame.
        this.label |= Integer.MIN_VALUE;
        return LocalStore.updateData(this.owner, false, this);
    }
}
