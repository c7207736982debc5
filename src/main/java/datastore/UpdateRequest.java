/*
 * Message describing one pending update. It holds the transform to run, the deferred that receives
 * the outcome, the state seen when the request was made, and the caller's coroutine context.
 * CancelledUpdateHandler completes the deferred of any request whose scope ends before it is
 * handled.
 */
package datastore;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CompletableDeferred;

public final class UpdateRequest {
    public final SuspendLambda transform;

    /**
     * Completed once with the update's outcome, or exceptionally on cancellation.
     */
    public final CompletableDeferred deferred;

    /**
     * Read state captured when the request was created.
     */
    public final ReadState currentState;

    public final CoroutineContext callerContext;

    public UpdateRequest(Function2 transform, CompletableDeferred deferred, ReadState currentState, CoroutineContext callerContext) {
        // A null context throws before any field is set.
        Intrinsics.checkNotNullParameter(callerContext, "callerContext");
        // Any transform that is not a SuspendLambda fails here with ClassCastException.
        this.transform = (SuspendLambda) transform;
        this.deferred = deferred;
        this.currentState = currentState;
        this.callerContext = callerContext;
    }
}
