package datastore;

import coroutinecontext.ContextKey;

/**
 * The single context key under which NestedUpdateGuard is stored.
 */
public final class DataStoreKey implements ContextKey {
    public static final DataStoreKey INSTANCE = new DataStoreKey();
}
