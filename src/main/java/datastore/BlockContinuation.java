/*
 * Suspend frame for MessageConsumer.consume. Its fields keep that method's values across a
 * suspension. invokeSuspend saves the resumed result and marks label before calling consume again
 * with a null message and this frame.
 */
package datastore;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.internal.Ref;

public final class BlockContinuation extends ContinuationImpl {
    public Object message;
    public Object handler;
    public Object data;
    public Ref.ObjectRef ref;
    public LocalStore store;
    public int label;
    public Object result;
    public final MessageConsumer owner;

    public BlockContinuation(MessageConsumer owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.owner.consume(null, this);
    }
}
