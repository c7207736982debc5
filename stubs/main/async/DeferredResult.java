// Small replacement for the coroutine runtime's deferred value: it keeps the first outcome given.
package async;

public final class DeferredResult {
    private boolean completed;
    private Object outcome;

    /** Keeps the outcome if none was kept before; tells whether it was kept. */
    public synchronized boolean complete(Object outcome) {
        if (completed) {
            return false;
        }
        completed = true;
        this.outcome = outcome;
        return true;
    }

    public synchronized Object getOutcome() {
        return outcome;
    }
}
