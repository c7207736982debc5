// Small replacement for the data-store engine's file storage: one file, its canonical path worked
// out on first use, and the set of paths that an active store holds.
package storage;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function2;
import okio.FileSystem;
import okio.Path;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashSet;
import java.util.Set;

public final class StorageBackend {
    public static final Object activePathsLock = new Object();
    public static final Set<String> activePaths = new HashSet<>();

    public final FileSystem fileSystem;
    /** Makes a process coordinator from the canonical path and the file system. */
    public final Function2 coordinatorFactory;
    public final Lazy canonicalPath;

    public StorageBackend(FileSystem fileSystem, File file, Function2 coordinatorFactory) {
        this.fileSystem = fileSystem;
        this.coordinatorFactory = coordinatorFactory;
        this.canonicalPath = LazyKt.lazy(() -> {
            try {
                return Path.get(file.getCanonicalPath());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}
