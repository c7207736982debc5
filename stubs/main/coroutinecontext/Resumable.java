// Small replacement for the coroutine runtime's continuation: resumed with the result of the call
// it waited for.
package coroutinecontext;

public interface Resumable {
    Object resume(Object result);
}
