// Small replacement for the data-store engine's close action; kind 1 releases the backend's path.
package storage;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import paths.FilePath;

public final class CloseCallback implements Function0 {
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
        return Unit.INSTANCE;
    }
}
