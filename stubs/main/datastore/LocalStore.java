// Stand-in for the data-store engine's store core (a coroutine engine that is not part of this
// project). Each re-entry method finishes the call that its frame suspended: it clears the sign
// bit the frame set, rethrows a failure carried in the frame's result, and returns the result.
package datastore;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.ResultKt;
import storage.StorageBackend;

public final class LocalStore {
    public final StorageBackend storage;
    /** The session on the store's file, opened on first use. */
    public final Lazy connection = LazyKt.lazy(new StoreInitializer(this, 1));
    /** The session's process coordinator. */
    public final Lazy coordinator = LazyKt.lazy(new StoreInitializer(this, 0));

    public LocalStore(StorageBackend storage) {
        this.storage = storage;
    }

    /** Rethrows a failure carried in a frame's result, else returns the result. */
    public static Object finish(Object result) {
        ResultKt.throwOnFailure(result);
        return result;
    }

    public static Object editData(LocalStore store, boolean unused, EditDataContinuation frame) {
        frame.label &= Integer.MAX_VALUE;
        return finish(frame.result);
    }

    public static Object handleMessage(LocalStore store, Object message, MessageContinuation frame) {
        frame.label &= Integer.MAX_VALUE;
        return finish(frame.result);
    }

    public static Object updateData(LocalStore store, boolean unused, UpdateDataContinuation frame) {
        frame.label &= Integer.MAX_VALUE;
        return finish(frame.result);
    }

    public static Object collectState(LocalStore store, StoreCollectContinuation frame) {
        frame.label &= Integer.MAX_VALUE;
        return finish(frame.result);
    }

    public static Object awaitOwner(LocalStore store, StoreOwnerContinuation frame) {
        frame.label &= Integer.MAX_VALUE;
        return finish(frame.result);
    }

    public Object readData(ReadDataContinuation frame) {
        frame.label &= Integer.MAX_VALUE;
        return finish(frame.result);
    }

    public Object runMigration(Object unused, boolean unused2, MigrationContinuation frame) {
        frame.label &= Integer.MAX_VALUE;
        return finish(frame.result);
    }
}
