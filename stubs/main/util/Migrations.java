// Stand-in for the data-store engine's migration runner; runAll finishes the suspended call as
// datastore.LocalStore's re-entry methods do.
package util;

import datastore.IteratorContinuation;
import datastore.LocalStore;

public final class Migrations {
    private Migrations() {}

    public static Object runAll(Object migrations, Object data, IteratorContinuation frame) {
        frame.label &= Integer.MAX_VALUE;
        return LocalStore.finish(frame.result);
    }
}
