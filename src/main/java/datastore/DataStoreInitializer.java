/*
 * Store contract: update applies a suspend transform, and dataFlow exposes the data as a Flow.
 */
package datastore;

import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.flow.Flow;

public interface DataStoreInitializer {
    Object update(Function2 transform, SuspendLambda continuation);

    Flow dataFlow();
}
