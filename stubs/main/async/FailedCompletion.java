// Small replacement for the coroutine runtime's failed outcome, also the carrier of a failed result.
package async;

public final class FailedCompletion {
    public final Throwable cause;

    public FailedCompletion(Throwable cause, boolean handled) {
        this.cause = cause;
    }
}
