/*
 * Single key under which NestedUpdateGuard places itself in a coroutine context.
 */
package datastore;

import kotlin.coroutines.CoroutineContext;

public final class DataStoreKey implements CoroutineContext.Key<NestedUpdateGuard> {
    public static final DataStoreKey INSTANCE = new DataStoreKey();
}
