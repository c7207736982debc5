/*
 * Pairs the read value, kept as an untyped Object, with the version that ReadState stores.
 */
package datastore;

/**
 * Data read successfully, with the version it was read at.
 */
public final class DataState extends ReadState {
    public final Object value;

    public DataState(Object value, int version) {
        super(version);
        this.value = value;
    }
}
