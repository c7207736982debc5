/*
 * Handler for an update request left over when the store's scope ends. It completes the request's
 * deferred exceptionally, so whoever awaits that deferred gets an error instead of waiting on it.
 */
package datastore;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlinx.coroutines.CompletedExceptionally;

import java.util.concurrent.CancellationException;

public final class CancelledUpdateHandler extends Lambda<Object> implements Function2<Object, Object, Object> {
    public static final CancelledUpdateHandler INSTANCE = new CancelledUpdateHandler(2);

    public CancelledUpdateHandler(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object message, Object exception) {
        UpdateRequest request = (UpdateRequest) message;
        Throwable error = (Throwable) exception;
        // The cast above lets null through, so a null message throws at this check instead.
        Intrinsics.checkNotNullParameter(request, "msg");
        // With no error given, the request still fails, with a CancellationException stating that
        // the scope ended first.
        Throwable cause = error == null
                ? new CancellationException("DataStore scope was cancelled before updateData could complete") : error;
        // The handled flag is passed as false.
        request.deferred.complete(new CompletedExceptionally(cause, false));
        return Unit.INSTANCE;
    }
}
