package datastore;

import java.io.Serializable;
import java.util.Iterator;

import coroutine.ContinuationBase;
import coroutinecontext.Resumable;
import util.Migrations;

public final class IteratorContinuation extends ContinuationBase {
    public Serializable collected;
    public Iterator iterator;
    public Object result;
    public int label;

    public IteratorContinuation(Resumable completion) {
        super(completion);
    }

    @Override
    public final Object resume(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        // Re-enters Migrations.runAll with null arguments. All state lives in this frame's fields.
        return Migrations.runAll(null, null, this);
    }
}
