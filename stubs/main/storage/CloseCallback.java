// Small replacement for the data-store engine's close action; kind 1 releases the backend's path.
package storage;

import core.UnitValue;
import functions.Thunk;
import paths.FilePath;

public final class CloseCallback implements Thunk {
    private final StorageBackend backend;
    private final int kind;

    public CloseCallback(StorageBackend backend, int kind) {
        this.backend = backend;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        if (kind == 1) {
            synchronized (StorageBackend.activePathsLock) {
                StorageBackend.activePaths.remove(((FilePath) backend.canonicalPath.getValue()).raw.asText());
            }
        }
        return UnitValue.INSTANCE;
    }
}
