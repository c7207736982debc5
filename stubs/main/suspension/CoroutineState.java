// Small replacement for the coroutine runtime's marker of a suspended call.
package suspension;

public enum CoroutineState {
    COROUTINE_SUSPENDED
}
