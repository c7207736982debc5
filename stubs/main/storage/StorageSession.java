// Small replacement for the data-store engine's open session on one file; close runs its callback.
package storage;

import datastore.ProcessCoordinator;
import okio.FileSystem;
import okio.Path;

public final class StorageSession {
    public final ProcessCoordinator coordinator;
    private final CloseCallback onClose;

    public StorageSession(FileSystem fileSystem, Path path, ProcessCoordinator coordinator, CloseCallback onClose) {
        this.coordinator = coordinator;
        this.onClose = onClose;
    }

    public void close() {
        onClose.invoke();
    }
}
