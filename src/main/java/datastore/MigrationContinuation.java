package datastore;

import coroutine.ContinuationBase;
import runtime.LocalRef;

public final class MigrationContinuation extends ContinuationBase {
    public LocalRef ref;
    public int label;
    public Object result;
    public final LocalStore owner;

    public MigrationContinuation(LocalStore owner, ContinuationBase completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object resume(Object result) {
        this.result = result;
        // Sets the sign bit of label, then re-enters runMigration with a null first argument and
        // this frame.
        this.label |= Integer.MIN_VALUE;
        return this.owner.runMigration(null, false, this);
    }
}
