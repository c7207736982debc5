package datastore;

import coroutine.SuspendBlock;
import flow.ValueStream;
import functions.BiCallable;

/**
 * An update entry point taking a transform, plus the stream of stored data.
 */
public interface DataStoreInitializer {
    Object update(BiCallable transform, SuspendBlock continuation);

    ValueStream dataFlow();
}
