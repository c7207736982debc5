// Stand-in for the data-store engine's awaited result; await finishes the suspended call as
// LocalStore's re-entry methods do.
package datastore;


public final class ResultSource {
    public Object await(Object unused, ResultContinuation frame) {
        frame.label &= Integer.MAX_VALUE;
        return LocalStore.finish(frame.result);
    }
}
