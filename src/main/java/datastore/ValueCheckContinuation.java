/*
 * Suspend predicate over a ReadState. It returns false only for a FinalExceptionState; any other
 * state gives true, and so does null.
 */
package datastore;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class ValueCheckContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object value;

    @Override
    public final Continuation create(Object value, Continuation completion) {
        ValueCheckContinuation valueCheckContinuation = new ValueCheckContinuation(2, completion);
        // create stores the state here, where invokeSuspend reads it.
        valueCheckContinuation.value = value;
        return valueCheckContinuation;
    }

    @Override
    public final Object invoke(Object state, Object completion) {
        // A fresh instance per call keeps each check's value separate.
        return ((ValueCheckContinuation) create((ReadState) state, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // Example: a ReadExceptionState gives true, while a FinalExceptionState gives false.
        return !(this.value instanceof FinalExceptionState);
    }

    public ValueCheckContinuation(int arity, Continuation completion) {
        super(arity, completion);
    }
}
