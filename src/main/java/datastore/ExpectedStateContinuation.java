package datastore;

import core.UnitValue;
import coroutine.SuspendBlock;
import coroutinecontext.Resumable;
import functions.BiCallable;
import suspension.CoroutineState;
import util.ResultChecks;

/**
 * Predicate true only for a DataState whose version does not exceed the expected one.
 */
public final class ExpectedStateContinuation extends SuspendBlock implements BiCallable {
    public final ReadState expected;
    public Object value;

    public ExpectedStateContinuation(ReadState expected, Resumable completion) {
        super(2, completion);
        this.expected = expected;
    }

    @Override
    public final Resumable create(Object value, Resumable completion) {
        // Each new frame keeps the same expected state reference.
        ExpectedStateContinuation continuation = new ExpectedStateContinuation(this.expected, completion);
        continuation.value = value;
        return continuation;
    }

    @Override
    public final Object invoke(Object state, Object completion) {
        return ((ExpectedStateContinuation) create((ReadState) state, (Resumable) completion)).resume(UnitValue.INSTANCE);
    }

    @Override
    public final Object resume(Object result) {
        CoroutineState suspended = CoroutineState.COROUTINE_SUSPENDED;
        ResultChecks.throwOnFailure(result);
        ReadState state = (ReadState) this.value;
        // With expected version 3: DataState version 3 gives true, version 4 gives false, and any
        // non-DataState gives false.
        if (!(state instanceof DataState) || state.version > this.expected.version) {
            return false;
        }
        return true;
    }
}
