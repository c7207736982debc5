/*
 * Suspend frame for LocalStore.handleMessage. It keeps the message, store and CompletableDeferred
 * across a suspension, then re-enters handleMessage with a null message and this frame.
 */
package datastore;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.CompletableDeferred;

public final class MessageContinuation extends ContinuationImpl {
    public Object message;
    public LocalStore store;
    public CompletableDeferred deferred;
    public int label;
    public Object result;
    public final LocalStore owner;

    public MessageContinuation(LocalStore owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return LocalStore.handleMessage(this.owner, null, this);
    }
}
