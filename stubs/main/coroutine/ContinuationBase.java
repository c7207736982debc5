// Small replacement for the coroutine runtime's base of suspended frames. Each frame here finishes
// in its owner's re-entry method, so none resumes the frame that waits for it.
package coroutine;

import coroutinecontext.Resumable;

public abstract class ContinuationBase implements Resumable {
    public ContinuationBase(Resumable completion) {
    }
}
