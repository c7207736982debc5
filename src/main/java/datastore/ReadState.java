/*
 * Base of the read states: each subclass passes its version up once and it stays fixed.
 */
package datastore;

/**
 * A state of the store's data, tagged with the version it was read at.
 */
public abstract class ReadState {
    public final int version;

    public ReadState(int version) {
        this.version = version;
    }
}
