/*
 * Read state that records a failed read together with the version it applies to.
 */
package datastore;

import kotlin.jvm.internal.Intrinsics;

public final class ReadExceptionState extends ReadState {

    public final Throwable readException;

    public ReadExceptionState(Throwable readException, int version) {
        super(version);
        // A null exception throws here, after the superclass constructor has already run.
        Intrinsics.checkNotNullParameter(readException, "readException");
        this.readException = readException;
    }
}
