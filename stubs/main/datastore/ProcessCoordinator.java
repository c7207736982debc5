// Stand-in for the data-store engine's inter-process coordinator; lock and tryLock finish the
// suspended call as LocalStore's re-entry methods do.
package datastore;


public final class ProcessCoordinator {
    /**
     * Ignores block; the real coordinator runs it under a lock.
     */
    public Object lock(Object block, CollectContinuation frame) {
        frame.label &= Integer.MAX_VALUE;
        return LocalStore.finish(frame.result);
    }

    public Object tryLock(Object block, SyncContinuation frame) {
        frame.label &= Integer.MAX_VALUE;
        return LocalStore.finish(frame.result);
    }
}
