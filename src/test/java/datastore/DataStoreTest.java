/*
 * Unit tests of the data store's own types. They cover the guard that refuses a nested updateData
 * on the same store and its behaviour as a coroutine context element. They also cover the rule of
 * one active store per file, the handler that fails a dropped update's waiter, the state
 * predicates and the continuation frames. Stores are built on the system file system with a
 * coordinator factory. A, B and C only serve as distinct owners, while the one-store-per-file test
 * uses a real temporary file. Failures are fed in as Kotlin Result failures made with
 * ResultKt.createFailure.
 */
package datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import kotlin.ResultKt;
import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;
import okio.FileSystem;
import shared.SharedState;
import storage.StorageBackend;
import storage.StorageSession;

import java.io.File;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.Function;

import org.junit.Test;

public class DataStoreTest {
    private static LocalStore store(File file) {
        // The factory ignores its path and file system arguments and gives every session a new
        // ProcessCoordinator.
        return new LocalStore(new StorageBackend(FileSystem.SYSTEM, file, (path, fs) -> new ProcessCoordinator()));
    }

    /**
     * Three distinct stores that the guard and frame tests use as owners.
     */
    private static final LocalStore A = store(new File("a")), B = store(new File("b")), C = store(new File("c"));

    @Test
    public void nestedUpdateOnTheSameStoreIsRefusedAtAnyDepth() {
        // Built innermost first, so the chain runs C, then B, then A at the bottom; each of the
        // three must be found, however deep.
        NestedUpdateGuard chain = new NestedUpdateGuard(new NestedUpdateGuard(new NestedUpdateGuard(null, A), B), C);
        for (LocalStore same : new LocalStore[] {A, B, C}) {
            IllegalStateException e = assertThrows(IllegalStateException.class, () -> chain.checkNotNested(same));
            assertTrue(e.getMessage().startsWith("Calling updateData inside updateData on the same DataStore"));
        }
        // A store outside the chain passes without throwing.
        chain.checkNotNested(store(new File("d")));
    }

    @Test
    public void guardIsAContextElementUnderItsKey() {
        NestedUpdateGuard guard = new NestedUpdateGuard(null, A);
        NestedUpdateGuard other = new NestedUpdateGuard(guard, B);
        // A key other than DataStoreKey, with an element under it, to show the guard keeps to its
        // own key.
        CoroutineContext.Key<CoroutineContext.Element> otherKey = new CoroutineContext.Key<>() {};
        CoroutineContext.Element element = new AbstractCoroutineContextElement(otherKey) {};
        // get answers only for DataStoreKey.INSTANCE.
        assertSame(guard, guard.get(DataStoreKey.INSTANCE));
        assertNull(guard.get(otherKey));
        // Removing its own key leaves the empty context; removing any other key leaves the guard
        // as it is.
        assertSame(EmptyCoroutineContext.INSTANCE, guard.minusKey(DataStoreKey.INSTANCE));
        assertSame(guard, guard.minusKey(otherKey));
        // fold calls the operation once, on the guard itself, starting from "x".
        assertEquals("x+guard", guard.fold("x", (acc, e) -> acc + "+" + (e == guard ? "guard" : e)));
        assertSame(guard, guard.plus(EmptyCoroutineContext.INSTANCE));
        // The same key: the added guard replaces this one.
        assertSame(other, guard.plus(other));
        // Different keys: the sum holds both elements, each found under its own key.
        CoroutineContext both = guard.plus(element);
        assertSame(element, both.get(otherKey));
        assertSame(guard, both.get(DataStoreKey.INSTANCE));
        assertSame(element, both.minusKey(DataStoreKey.INSTANCE));
        // Adding another guard to the sum swaps out the guard but keeps the other element.
        assertSame(other, both.plus(other).get(DataStoreKey.INSTANCE));
    }

    @Test
    public void secondActiveStoreOnOneFileIsRefusedUntilTheFirstCloses() throws Exception {
        // A real file, because the check compares canonical paths.
        File file = File.createTempFile("store", ".pb");
        LocalStore first = store(file);
        // Reading connection opens the session on the file; its coordinator is the same object the
        // store's coordinator lazy gives.
        StorageSession session = (StorageSession) first.connection.getValue();
        assertSame(session.coordinator, first.coordinator.getValue());
        // Another path to the same file has the same canonical path.
        File sameFile = new File(file.getParentFile(), "./" + file.getName());
        // While the first session is open, opening another on the same canonical path throws, and
        // the message names that path.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> store(sameFile).connection.getValue());
        assertTrue(e.getMessage().startsWith("There are multiple DataStores active for the same file: " + file.getCanonicalPath()));
        // Closing the first session frees the file, so a new store may open it.
        session.close();
        assertTrue(store(sameFile).connection.getValue() instanceof StorageSession);
    }

    @Test
    public void droppedUpdateFailsItsWaiter() {
        CompletableDeferred<Object> given = CompletableDeferredKt.CompletableDeferred(null);
        IllegalArgumentException error = new IllegalArgumentException("closed");
        // The request's second argument is the deferred its waiter holds; the handler completes it
        // exceptionally with the very error passed in.
        CancelledUpdateHandler.INSTANCE.invoke(new UpdateRequest(new ValueCheckContinuation(2, null), given, null, EmptyCoroutineContext.INSTANCE), error);
        assertSame(error, given.getCompletionExceptionOrNull());

        CompletableDeferred<Object> none = CompletableDeferredKt.CompletableDeferred(null);
        // With no error given, the waiter fails with a CancellationException instead.
        CancelledUpdateHandler.INSTANCE.invoke(new UpdateRequest(new ValueCheckContinuation(2, null), none, null, EmptyCoroutineContext.INSTANCE), null);
        assertTrue(none.getCompletionExceptionOrNull() instanceof CancellationException);
    }

    @Test
    public void statePredicates() {
        ExpectedStateContinuation expected = new ExpectedStateContinuation(new DataState("v", 3), null);
        // A second DataState with the same value "v" and version 3 matches; version 4 does not.
        assertEquals(true, expected.invoke(new DataState("v", 3), null));
        assertEquals(false, expected.invoke(new DataState("v", 4), null));
        // Exception states never match the expected data.
        assertEquals(false, expected.invoke(new ReadExceptionState(new RuntimeException(), 1), null));
        assertEquals(false, expected.invoke(new FinalExceptionState(new RuntimeException()), null));

        ValueCheckContinuation check = new ValueCheckContinuation(2, null);
        // Data and read-exception states pass; only the final exception state fails.
        assertEquals(true, check.invoke(new DataState("v", 1), null));
        assertEquals(true, check.invoke(new ReadExceptionState(new RuntimeException(), 1), null));
        assertEquals(false, check.invoke(new FinalExceptionState(new RuntimeException()), null));
    }

    @Test
    public void predicatesAndReadFlowRethrowAFailedResult() {
        IllegalStateException failure = new IllegalStateException("read failed");
        // A Kotlin Result failure carrying the exception, the form a resumed frame receives.
        Object failed = ResultKt.createFailure(failure);
        ReadFlowContinuation flow = new ReadFlowContinuation(2, null);
        // invoke with null arguments returns Unit.
        assertSame(kotlin.Unit.INSTANCE, flow.invoke(null, null));
        // invokeSuspend rethrows the very exception, not a wrapper.
        assertSame(failure, assertThrows(IllegalStateException.class, () -> flow.invokeSuspend(failed)));
        assertSame(failure, assertThrows(IllegalStateException.class, () -> new ValueCheckContinuation(2, null).invokeSuspend(failed)));
        assertSame(failure, assertThrows(IllegalStateException.class, () -> new ExpectedStateContinuation(new DataState("v", 1), null).invokeSuspend(failed)));
    }

    @Test
    public void eachFrameReentersItsOwnerWhenResumed() {
        SharedState shared = new SharedState();
        ProcessCoordinator coordinator = new ProcessCoordinator();
        // One frame per owner; each invokeSuspend re-enters its owner's method, and the owners
        // shown here return the frame's result or rethrow its failure.
        List<Function<Object, Object>> frames = List.of(
            new BlockContinuation(new MessageConsumer(), null)::invokeSuspend, new CollectContinuation(coordinator, null)::invokeSuspend,
            new EditDataContinuation(A, null)::invokeSuspend, new FlowCollectContinuation(shared, null)::invokeSuspend,
            new IteratorContinuation(null)::invokeSuspend, new MessageContinuation(A, null)::invokeSuspend,
            new MigrationContinuation(A, null)::invokeSuspend, new OwnerContinuation(shared, null)::invokeSuspend,
            new ReadDataContinuation(A, null)::invokeSuspend, new ResultContinuation(new ResultSource(), null)::invokeSuspend,
            new StoreCollectContinuation(A, null)::invokeSuspend, new StoreOwnerContinuation(A, null)::invokeSuspend,
            new SyncContinuation(coordinator, null)::invokeSuspend, new UpdateDataContinuation(A, null)::invokeSuspend);
        IllegalStateException failure = new IllegalStateException("failed");
        for (Function<Object, Object> resume : frames) {
            // For every frame, a plain value comes back unchanged and a failure is rethrown as the
            // same object.
            assertEquals("done", resume.apply("done"));
            assertSame(failure, assertThrows(IllegalStateException.class, () -> resume.apply(ResultKt.createFailure(failure))));
        }
    }
}
