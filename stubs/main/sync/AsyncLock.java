// Small replacement for the coroutine runtime's suspending lock (a type only here).
package sync;

public interface AsyncLock {
}
