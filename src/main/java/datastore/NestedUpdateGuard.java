/*
 * Coroutine context element that records which LocalStore updates are running in the current
 * coroutine. Each guard points to its parent guard, which forms a chain. checkNotNested walks that
 * chain and throws if the given store already appears in it. The element sits under DataStoreKey
 * and follows the standard single-element behaviour for get, fold and minusKey.
 */
package datastore;

import coroutinecontext.ContextJoiner;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class NestedUpdateGuard implements CoroutineContext.Element {
    /**
     * Store whose update this guard marks as active.
     */
    public final LocalStore instance;

    /**
     * Guard of an enclosing update, or null at the outermost level.
     */
    public final NestedUpdateGuard parent;

    public NestedUpdateGuard(NestedUpdateGuard parent, LocalStore instance) {
        Intrinsics.checkNotNullParameter(instance, "instance");
        this.parent = parent;
        this.instance = instance;
    }

    /**
     * Checks this guard, then each parent in turn. For example, with a chain A -> B, checking B
     * first compares against A, then recurses and throws at B. Checking C passes both and returns.
     */
    public final void checkNotNested(LocalStore store) {
        if (this.instance == store) {
            throw new IllegalStateException("Calling updateData inside updateData on the same DataStore instance is not supported\nsince updates made in the parent updateData call will not be visible to the nested\nupdateData call. See https://issuetracker.google.com/issues/241760537 for details.");
        }
        if (this.parent != null) {
            this.parent.checkNotNested(store);
        }
    }

    @Override
    public final CoroutineContext.Element get(CoroutineContext.Key key) {
        // Returns this element when the key is DataStoreKey, otherwise null.
        return CoroutineContext.Element.DefaultImpls.get(this, key);
    }

    @Override
    public final Object fold(Object initial, Function2 operation) {
        // Acts as a single-element context: the operation is applied once, to this element.
        return operation.invoke(initial, this);
    }

    @Override
    public final CoroutineContext.Key getKey() {
        return DataStoreKey.INSTANCE;
    }

    @Override
    public final CoroutineContext minusKey(CoroutineContext.Key key) {
        // Returns an empty context when the key is DataStoreKey, otherwise this element.
        return CoroutineContext.Element.DefaultImpls.minusKey(this, key);
    }

    @Override
    public final CoroutineContext plus(CoroutineContext context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Adding EmptyCoroutineContext returns this unchanged. Any other context is folded together with
        // this element.
        return context == EmptyCoroutineContext.INSTANCE ? this : (CoroutineContext) context.fold(this, ContextJoiner.INSTANCE);
    }
}
