// Small replacement for the coroutine runtime's base of suspended frames.
package coroutine;

import coroutinecontext.Resumable;

public abstract class ContinuationBase implements Resumable {
    /** The frame to resume when this one finishes. */
    public final Resumable completion;

    public ContinuationBase(Resumable completion) {
        this.completion = completion;
    }
}
