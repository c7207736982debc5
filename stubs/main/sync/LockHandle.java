// Small replacement for the coroutine runtime's lock handle (a type only here).
package sync;

public interface LockHandle {
}
