package datastore;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.sync.Mutex;

public final class SyncContinuation extends ContinuationImpl {
    public Mutex lock;
    public boolean acquired;
    public Object result;
    public int label;
    public final ProcessCoordinator owner;

    public SyncContinuation(ProcessCoordinator owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the sign bit of label, then re-enters tryLock with a null first argument and
        // this frame.
        this.label |= Integer.MIN_VALUE;
        return this.owner.tryLock(null, this);
    }
}
