/*
 * Read state that carries the exception which ended the store. Its version is Integer.MAX_VALUE,
 * so no other version can exceed it.
 */
package datastore;

import kotlin.jvm.internal.Intrinsics;

public final class FinalExceptionState extends ReadState {
    public final Throwable finalException;

    public FinalExceptionState(Throwable finalException) {
        super(Integer.MAX_VALUE);
        this.finalException = finalException;
        Intrinsics.checkNotNullParameter(finalException, "finalException");
    }
}
