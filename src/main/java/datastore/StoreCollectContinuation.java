/*
 * Suspend frame for LocalStore.collectState. It keeps the store and Mutex across a suspension and
 * re-enters collectState with this frame.
 */
package datastore;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.sync.Mutex;

public final class StoreCollectContinuation extends ContinuationImpl {
    public LocalStore store;
    public Mutex lock;
    public Object result;
    public int label;
    public final LocalStore owner;

    public StoreCollectContinuation(LocalStore owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return LocalStore.collectState(this.owner, this);
    }
}
