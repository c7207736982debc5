/*
 * Suspend lambda over a FlowCollector that emits nothing. Running it only rethrows a failed
 * result. invoke discards whatever invokeSuspend returns and always gives Unit.
 */
package datastore;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.flow.FlowCollector;

public final class ReadFlowContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    @Override
    public final Continuation create(Object value, Continuation completion) {
        // The incoming collector is not stored, since invokeSuspend never uses it.
        return new ReadFlowContinuation(2, completion);
    }

    @Override
    public final Object invoke(Object collector, Object completion) {
        ((ReadFlowContinuation) create((FlowCollector) collector, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
        return Unit.INSTANCE;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed result is rethrown here; a successful one ends the lambda at once.
        ResultKt.throwOnFailure(result);
        return Unit.INSTANCE;
    }

    public ReadFlowContinuation(int arity, Continuation completion) {
        super(arity, completion);
    }
}
