/*
 * Suspend frame for LocalStore.runMigration. Its ObjectRef survives a suspension, and runMigration
 * is re-entered with null, false and this frame.
 */
package datastore;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.internal.Ref;

public final class MigrationContinuation extends ContinuationImpl {
    public Ref.ObjectRef ref;
    public int label;
    public Object result;
    public final LocalStore owner;

    public MigrationContinuation(LocalStore owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.owner.runMigration(null, false, this);
    }
}
