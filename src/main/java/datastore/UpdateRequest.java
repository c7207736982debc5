package datastore;

import async.DeferredResult;
import coroutine.SuspendBlock;
import coroutinecontext.ExecutionContext;
import functions.BiCallable;
import runtime.Checks;

/**
 * A queued update: the transform, the deferred completed with its outcome, the state seen when
 * queued, and the caller's context.
 */
public final class UpdateRequest {
    public final SuspendBlock scope;

    public final DeferredResult messageQueue;

    public final ReadState currentState;

    public final ExecutionContext callerContext;

    public UpdateRequest(BiCallable transform, DeferredResult messageQueue, ReadState currentState, ExecutionContext callerContext) {
        Checks.checkNotNullParameter(callerContext, "callerContext");
        // Any transform that is not a SuspendBlock fails here with ClassCastException.
        this.scope = (SuspendBlock) transform;
        this.messageQueue = messageQueue;
        this.currentState = currentState;
        this.callerContext = callerContext;
    }
}
