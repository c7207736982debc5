// Small replacement for the data-store engine's close action; kind 1 releases the backend's path.
package storage;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import okio.Path;

public final class CloseCallback implements Function0<Object> {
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
                StorageBackend.activePaths.remove(((Path) backend.canonicalPath.getValue()).toString());
            }
        }
        return Unit.INSTANCE;
    }
}
