package datastore;

import core.UnitValue;
import coroutine.SuspendBlock;
import coroutinecontext.Resumable;
import flow.StreamCollector;
import functions.BiCallable;
import suspension.CoroutineState;
import util.ResultChecks;

/**
 * Collector body that only rethrows a failed result and otherwise completes with Unit.
 */
public final class ReadFlowContinuation extends SuspendBlock implements BiCallable {
    @Override
    public final Resumable create(Object value, Resumable completion) {
        return new ReadFlowContinuation(2, completion);
    }

    @Override
    public final Object invoke(Object collector, Object completion) {
        ReadFlowContinuation readFlowContinuation = (ReadFlowContinuation) create((StreamCollector) collector, (Resumable) completion);
        UnitValue unit = UnitValue.INSTANCE;
        // invoke resumes the new frame with Unit and returns Unit whatever the body returns.
        readFlowContinuation.resume(unit);
        return unit;
    }

    @Override
    public final Object resume(Object result) {
        CoroutineState suspended = CoroutineState.COROUTINE_SUSPENDED;
        // A failure carried in result is thrown here. Otherwise the body finishes immediately.
        ResultChecks.throwOnFailure(result);
        return UnitValue.INSTANCE;
    }

    public ReadFlowContinuation(int arity, Resumable completion) {
        super(arity, completion);
    }
}
