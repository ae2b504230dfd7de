/*
 * Base for scheduler tasks that resume a continuation and send fatal failures to the coroutine
 * exception handler of that continuation's context. run always ends in its catch block. There the
 * task context is released with afterTask, and any failure from that cleanup is combined with the
 * first one before being reported.
 */
package coroutines.support;

import concurrent.DispatchedContinuation;
import kotlin.ExceptionsKt;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineExceptionHandlerKt;
import kotlinx.coroutines.CoroutinesInternalError;

public abstract class DispatchedWorker<T> extends kotlinx.coroutines.scheduling.Task {
    public abstract Continuation<T> getContinuation();

    /**
     * Merges up to two throwables: when both exist the second is added as suppressed to the first,
     * when only one exists it is used alone, and when neither exists nothing is reported. The
     * result is wrapped in CoroutinesInternalError before it reaches the handler.
     */
    public final void handleFatalException(Throwable exception, Throwable otherException) {
        if (exception == null && otherException == null) {
            return;
        }
        if (exception != null && otherException != null) {
            ExceptionsKt.addSuppressed(exception, otherException);
        }
        if (exception == null) {
            exception = otherException;
        }
        String message = "Fatal exception in coroutines machinery for " + this + ". Please read KDoc to 'handleFatalException' method and report this incident to maintainers";
        Intrinsics.checkNotNull(exception);
        CoroutinesInternalError failure = new CoroutinesInternalError(message, exception);
        CoroutineExceptionHandlerKt.handleCoroutineException(getContinuation().getContext(), failure);
    }

    @Override
    public final void run() {
        Object result = Unit.INSTANCE;
        // Read before the try block so the catch block can still call afterTask.
        kotlinx.coroutines.scheduling.TaskContext taskContext = this.taskContext;
        try {
            DispatchedContinuation continuation = (DispatchedContinuation) getContinuation();
            // Always fails; the failure is reported through handleFatalException below.
            throw null;
        } catch (Throwable failure) {
            try {
                taskContext.afterTask();
            } catch (Throwable cleanupFailure) {
                // Wrapped as a Result failure so it can be passed below as the second exception.
                result = ResultKt.createFailure(cleanupFailure);
            }
            handleFatalException(failure, result instanceof Result.Failure ? ((Result.Failure) result).exception : null);
        }
    }
}
