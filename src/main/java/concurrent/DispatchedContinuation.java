/*
 * Declares a continuation that extends DispatchedWorker and implements Continuation, so through
 * getContinuation the same object serves as its own continuation.
 */
package concurrent;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import coroutines.support.DispatchedWorker;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.DebugStringsKt;

public final class DispatchedContinuation<T> extends DispatchedWorker<T> implements Continuation<T> {
    /**
     * Slot for a reusable cancellable continuation, volatile so the field updater below can act on
     * it.
     */
    private volatile Object _reusableCancellableContinuation = null;

    static {
        // newUpdater checks by reflection that this field exists, is volatile and has type Object,
        // so renaming or retyping it makes class initialization throw.
        AtomicReferenceFieldUpdater.newUpdater(DispatchedContinuation.class, Object.class, "_reusableCancellableContinuation");
    }

    public DispatchedContinuation() {
        super();
        // construction always fails
        throw null;
    }

    @Override
    public final CoroutineContext getContext() {
        throw null;
    }

    @Override
    public final void resumeWith(Object result) {
        throw null;
    }

    @Override
    public final Continuation<T> getContinuation() {
        return this;
    }

    @Override
    public final String toString() {
        return "DispatchedContinuation[" + null + ", " + DebugStringsKt.toDebugString(null) + ']';
    }
}
