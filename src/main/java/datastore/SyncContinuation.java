package datastore;

import coroutine.ContinuationBase;
import sync.AsyncLock;

public final class SyncContinuation extends ContinuationBase {
    public AsyncLock lock;
    public boolean acquired;
    public Object result;
    public int resultState;
    public final ProcessCoordinator owner;

    public SyncContinuation(ProcessCoordinator owner, ContinuationBase completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object resume(Object result) {
        this.result = result;
        // Sets the sign bit of resultState, then re-enters tryLock with a null first argument and
        // this frame.
        this.resultState |= Integer.MIN_VALUE;
        return this.owner.tryLock(null, this);
    }
}
