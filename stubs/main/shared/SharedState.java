// Stand-in for the data-store engine's shared state; collect and load finish the suspended call
// as datastore.LocalStore's re-entry methods do.
package shared;

import datastore.FlowCollectContinuation;
import datastore.LocalStore;
import datastore.OwnerContinuation;

public final class SharedState {
    public Object collect(FlowCollectContinuation frame) {
        frame.label &= Integer.MAX_VALUE;
        return LocalStore.finish(frame.result);
    }

    public Object load(OwnerContinuation frame) {
        frame.label &= Integer.MAX_VALUE;
        return LocalStore.finish(frame.result);
    }
}
