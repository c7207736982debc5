// Small replacement for the language runtime's result check.
package util;

import async.FailedCompletion;

public final class ResultChecks {
    private ResultChecks() {}

    /** Throws the cause of a failed result; returns any other result as it is. */
    public static Object throwOnFailure(Object result) {
        if (result instanceof FailedCompletion) {
            throw ResultChecks.<RuntimeException>sneaky(((FailedCompletion) result).cause);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable cause) throws T {
        throw (T) cause;
    }
}
