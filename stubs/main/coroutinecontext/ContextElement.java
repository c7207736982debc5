// Small replacement for the coroutine runtime's context element: a context of one element.
package coroutinecontext;

public interface ContextElement extends ExecutionContext {
    ContextKey getKey();
}
