package datastore;

import coroutine.ContinuationBase;
import coroutinecontext.Resumable;

public final class ResultContinuation extends ContinuationBase {
    public int label;
    public Object result;
    public final ResultSource owner;

    public ResultContinuation(ResultSource owner, Resumable completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object resume(Object result) {
        this.result = result;
        // Sets the sign bit of label, then re-enters await with a null first argument and this
        // frame.
        this.label |= Integer.MIN_VALUE;
        return this.owner.await(null, this);
    }
}
