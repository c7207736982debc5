// Small replacement for the coroutine runtime's suspending lambda.
package coroutine;

import coroutinecontext.Resumable;

public abstract class SuspendBlock extends ContinuationBase {
    public SuspendBlock(int arity, Resumable completion) {
        super(completion);
    }

    /** A new frame of this block for the given argument. */
    public abstract Resumable create(Object value, Resumable completion);
}
