/*
 * Suspend predicate over a ReadState. It is true only for a DataState whose version is not newer
 * than the expected state's version. For example, with an expected version of 3, a DataState at
 * version 3 gives true, one at version 4 gives false, and a ReadExceptionState gives false at any
 * version.
 */
package datastore;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class ExpectedStateContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ReadState expected;
    public Object value;

    public ExpectedStateContinuation(ReadState expected, Continuation completion) {
        super(2, completion);
        this.expected = expected;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // The copy carries the same expected state and stores the candidate state in value for
        // invokeSuspend to read.
        ExpectedStateContinuation continuation = new ExpectedStateContinuation(this.expected, completion);
        continuation.value = value;
        return continuation;
    }

    @Override
    public final Object invoke(Object state, Object completion) {
        // Each call builds a fresh instance through create, so separate checks never share the
        // value field.
        return ((ExpectedStateContinuation) create((ReadState) state, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        ReadState state = (ReadState) this.value;
        if (!(state instanceof DataState) || state.version > this.expected.version) {
            return false;
        }
        return true;
    }
}
