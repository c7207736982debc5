/*
 * Suspend frame for LocalStore.readData. It keeps the store and an int version across a
 * suspension, then re-enters readData with this frame.
 */
package datastore;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ReadDataContinuation extends ContinuationImpl {
    public LocalStore store;
    public int version;
    public Object result;
    public int label;
    public final LocalStore owner;

    public ReadDataContinuation(LocalStore owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.owner.readData(this);
    }
}
