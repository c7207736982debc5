// Small replacement for the coroutine runtime's context: a set of elements, one a key.
package coroutinecontext;

import functions.BiCallable;

public interface ExecutionContext {
    ContextElement get(ContextKey key);

    Object fold(Object initial, BiCallable operation);

    ExecutionContext minusKey(ContextKey key);

    ExecutionContext plus(ExecutionContext context);
}
