package coroutines.support;

import coroutine.Continuation;
import helpers.TextSizer;
import intrinsics.Checks;
import internal.DispatchedContinuation;
import lang.Result;
import lang.Unit;

public abstract class DispatchedWorker<T> extends kotlinx.coroutines.scheduling.g_2 {
    public abstract Continuation<T> getContinuation();

    public final void handleFatalException(Throwable exception, Throwable otherException) {
        if (exception == null && otherException == null) {
            return;
        }
        if (exception != null && otherException != null) {
            TextSizer.addSuppressed(exception, otherException);
        }
        if (exception == null) {
            exception = otherException;
        }
        String message = "Fatal exception in coroutines machinery for " + this + ". Please read KDoc to 'handleFatalException' method and report this incident to maintainers";
        Checks.checkNotNull(exception);
        FatalCoroutineFailure failure = new FatalCoroutineFailure(message, exception);
        TextSizer.handleCoroutineException(getContinuation().getContext(), failure);
    }

    @Override
    public final void run() {
        Object result = Unit.INSTANCE;
        kotlinx.coroutines.scheduling.h_2 taskContext = this.d;
        try {
            DispatchedContinuation continuation = (DispatchedContinuation) getContinuation();
            // Always fails; the failure is reported through handleFatalException below.
            throw null;
        } catch (Throwable failure) {
            try {
                taskContext.f();
            } catch (Throwable cleanupFailure) {
                result = TextSizer.createFailure(cleanupFailure);
            }
            handleFatalException(failure, Result.exceptionOrNull(result));
        }
    }
}
