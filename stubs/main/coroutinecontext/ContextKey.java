// Small replacement for the coroutine runtime's context key.
package coroutinecontext;

public interface ContextKey {
}
