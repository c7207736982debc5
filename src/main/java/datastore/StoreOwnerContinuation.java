/*
 * Suspend frame for LocalStore.awaitOwner. It keeps the store and Mutex across a suspension, then
 * re-enters awaitOwner with this frame.
 */
package datastore;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.sync.Mutex;

public final class StoreOwnerContinuation extends ContinuationImpl {
    public LocalStore store;
    public Mutex lock;
    public int label;
    public Object result;
    public final LocalStore owner;

    public StoreOwnerContinuation(LocalStore owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return LocalStore.awaitOwner(this.owner, this);
    }
}
