package datastore;

import coroutinecontext.ContextElement;
import coroutinecontext.ContextJoiner;
import coroutinecontext.ContextKey;
import coroutinecontext.EmptyContext;
import coroutinecontext.ExecutionContext;
import functions.BiCallable;
import runtime.Checks;
import util.ElementDefaults;

/**
 * Context element linking each store in an updateData chain to the guard of the enclosing call.
 */
public final class NestedUpdateGuard implements ContextElement {
    public final LocalStore instance;

    public final NestedUpdateGuard parent;

    public NestedUpdateGuard(NestedUpdateGuard parent, LocalStore instance) {
        Checks.checkNotNullParameter(instance, "instance");
        this.parent = parent;
        this.instance = instance;
    }

    /**
     * Walks up the parent chain and throws if any level belongs to this store. Recursion depth
     * equals nesting depth.
     */
    public final void checkNotNested(LocalStore store) {
        if (this.instance == store) {
            throw new IllegalStateException("Calling updateData inside updateData on the same DataStore instance is not supported\nsince updates made in the parent updateData call will not be visible to the nested\nupdateData call. See https://issuetracker.google.com/issues/241760537 for details.");
        }
        NestedUpdateGuard nestedUpdateGuard = this.parent;
        if (nestedUpdateGuard != null) {
            nestedUpdateGuard.checkNotNested(store);
        }
    }

    @Override
    public final ContextElement get(ContextKey key) {
        return ElementDefaults.get(this, key);
    }

    @Override
    public final Object fold(Object initial, BiCallable operation) {
        // A single element, so operation is applied exactly once.
        return operation.invoke(initial, this);
    }

    @Override
    public final ContextKey getKey() {
        return DataStoreKey.INSTANCE;
    }

    @Override
    public final ExecutionContext minusKey(ContextKey key) {
        return ElementDefaults.minusKey(this, key);
    }

    @Override
    public final ExecutionContext plus(ExecutionContext context) {
        Checks.checkNotNullParameter(context, "context");
        // Adding EmptyContext returns this unchanged. Any other context is folded together with
        // this element.
        return context == EmptyContext.INSTANCE ? this : (ExecutionContext) context.fold(this, ContextJoiner.INSTANCE);
    }
}
