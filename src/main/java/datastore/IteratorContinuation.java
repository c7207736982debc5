/*
 * Suspend frame for Migrations.runAll. collected and iterator keep the loop state across a
 * suspension, and runAll is re-entered with null arguments and this frame.
 */
package datastore;

import java.io.Serializable;
import java.util.Iterator;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import util.Migrations;

public final class IteratorContinuation extends ContinuationImpl {
    public Serializable collected;
    public Iterator iterator;
    public Object result;
    public int label;

    public IteratorContinuation(Continuation completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return Migrations.runAll(null, null, this);
    }
}
