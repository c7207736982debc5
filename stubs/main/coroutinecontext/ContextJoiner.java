// Small replacement for the coroutine runtime's context join: it adds an element to a context,
// the element replacing the one with its key.
package coroutinecontext;

import functions.BiCallable;

public final class ContextJoiner implements BiCallable {
    public static final ContextJoiner INSTANCE = new ContextJoiner();

    private ContextJoiner() {}

    @Override
    public Object invoke(Object context, Object element) {
        ContextElement added = (ContextElement) element;
        ExecutionContext rest = ((ExecutionContext) context).minusKey(added.getKey());
        return rest == EmptyContext.INSTANCE ? added : new Joined(rest, added);
    }

    /** A context of two or more elements: the rest, then the last one added. */
    static final class Joined implements ExecutionContext {
        final ExecutionContext rest;
        final ContextElement last;

        Joined(ExecutionContext rest, ContextElement last) {
            this.rest = rest;
            this.last = last;
        }

        @Override
        public ContextElement get(ContextKey key) {
            return last.getKey() == key ? last : rest.get(key);
        }

        @Override
        public Object fold(Object initial, BiCallable operation) {
            return operation.invoke(rest.fold(initial, operation), last);
        }

        @Override
        public ExecutionContext minusKey(ContextKey key) {
            if (last.getKey() == key) {
                return rest;
            }
            ExecutionContext smaller = rest.minusKey(key);
            return smaller == rest ? this : smaller == EmptyContext.INSTANCE ? last : new Joined(smaller, last);
        }

        @Override
        public ExecutionContext plus(ExecutionContext context) {
            return context == EmptyContext.INSTANCE ? this : (ExecutionContext) context.fold(this, INSTANCE);
        }
    }
}
