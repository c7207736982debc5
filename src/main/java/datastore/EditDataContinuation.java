package datastore;

import java.io.Serializable;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.internal.Ref;

public final class EditDataContinuation extends ContinuationImpl {
    public Object current;
    public Object candidate;
    public Serializable failure;
    public Ref.ObjectRef holder;
    public boolean locked;
    public int version;
    public Object result;
    public int label;
    public final LocalStore owner;

    public EditDataContinuation(LocalStore owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the sign bit of label, then re-enters editData with false and this frame. Its
        // fields carry the intermediate values.
        this.label |= Integer.MIN_VALUE;
        return LocalStore.editData(this.owner, false, this);
    }
}
