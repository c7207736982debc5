package datastore;

import core.UnitValue;
import coroutine.SuspendBlock;
import coroutinecontext.Resumable;
import functions.BiCallable;
import suspension.CoroutineState;
import util.ResultChecks;

/**
 * Predicate that is true for any state except FinalExceptionState.
 */
public final class ValueCheckContinuation extends SuspendBlock implements BiCallable {
    public Object value;

    @Override
    public final Resumable create(Object value, Resumable completion) {
        ValueCheckContinuation valueCheckContinuation = new ValueCheckContinuation(2, completion);
        // create stores the state here, where resume reads it.
        valueCheckContinuation.value = value;
        return valueCheckContinuation;
    }

    @Override
    public final Object invoke(Object state, Object completion) {
        // A fresh frame per call, resumed at once with Unit.
        return ((ValueCheckContinuation) create((ReadState) state, (Resumable) completion)).resume(UnitValue.INSTANCE);
    }

    @Override
    public final Object resume(Object result) {
        CoroutineState suspended = CoroutineState.COROUTINE_SUSPENDED;
        ResultChecks.throwOnFailure(result);
        // The boolean result is boxed on return. For example, a ReadExceptionState yields true and
        // a FinalExceptionState yields false.
        return !(((ReadState) this.value) instanceof FinalExceptionState);
    }

    public ValueCheckContinuation(int arity, Resumable completion) {
        super(arity, completion);
    }
}
