// Small replacement for the coroutine runtime's failed outcome.
package async;

public final class FailedCompletion {
    public final Throwable cause;

    public FailedCompletion(Throwable cause, boolean handled) {
        this.cause = cause;
    }
}
