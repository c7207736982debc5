/*
 * Lazy initializer for a LocalStore, with two behaviours chosen by kind. Kind 0 returns the
 * coordinator of the store's storage session. Any other kind opens a new StorageSession on the
 * canonical path. Before it does, it records that path in the process-wide activePaths set, which
 * allows only one active session per file.
 */
package datastore;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import okio.Path;
import storage.CloseCallback;
import storage.StorageBackend;
import storage.StorageSession;

import java.util.Set;

public final class StoreInitializer extends Lambda<Object> implements Function0<Object> {
    public final int kind;
    public final LocalStore store;

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // Reads the session from store.connection, so asking for the coordinator sets up
                // the connection when it is not yet there.
                return ((StorageSession) this.store.connection.getValue()).coordinator;
            default:
                // Every non-zero kind falls to this branch.
                StorageBackend backend = this.store.storage;
                String path = ((Path) backend.canonicalPath.getValue()).toString();
                // The check and the add share one lock, so two threads opening the same path
                // cannot both pass the check.
                synchronized (StorageBackend.activePathsLock) {
                    Set active = StorageBackend.activePaths;
                    if (active.contains(path)) {
                        throw new IllegalStateException("There are multiple DataStores active for the same file: " + path
                                + ". You should either maintain your DataStore as a singleton or confirm that there is no two DataStore's active on the same file (by confirming that the scope is cancelled).");
                    }
                    active.add(path);
                }
                // The coordinator comes from the backend's factory, applied to the canonical path
                // and file system. CloseCallback(backend, 1) is attached to the session.
                return new StorageSession(backend.fileSystem, (Path) backend.canonicalPath.getValue(), (ProcessCoordinator) backend.coordinatorFactory.invoke((Path) backend.canonicalPath.getValue(), backend.fileSystem), new CloseCallback(backend, 1));
        }
    }

    public StoreInitializer(LocalStore store, int kind) {
        super(0);
        this.kind = kind;
        this.store = store;
    }
}
