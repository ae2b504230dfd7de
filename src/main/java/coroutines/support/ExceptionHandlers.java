/*
 * Collects every CoroutineExceptionHandler registered as a service, once, at class initialization.
 * handleException calls each handler and then always passes the exception to the current thread's
 * uncaught exception handler.
 */
package coroutines.support;

import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

import kotlinx.coroutines.CoroutineExceptionHandler;

import app.util.ListUtils;

import kotlin.ExceptionsKt;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.ConstrainedOnceSequence;
import kotlin.sequences.Sequence;

public final class ExceptionHandlers {
    public static final List<CoroutineExceptionHandler> handlers;

    static {
        // Services are found through the handler interface's own class loader. The iterator is
        // wrapped as a one-shot sequence and copied into a list, so later calls never rescan the
        // services.
        Iterator<CoroutineExceptionHandler> it = ServiceLoader.load(CoroutineExceptionHandler.class, CoroutineExceptionHandler.class.getClassLoader()).iterator();
        Intrinsics.checkNotNullParameter(it, "<this>");
        Sequence wrapper = () -> it;
        Sequence source = wrapper;
        if (!(source instanceof ConstrainedOnceSequence)) {
            source = new ConstrainedOnceSequence(wrapper);
        }
        handlers = ListUtils.toList(source);
    }

    public static final void handleException(CoroutineContext coroutineContext, Throwable exception) {
        for (CoroutineExceptionHandler coroutineExceptionHandler : handlers) {
            try {
                coroutineExceptionHandler.handleException(coroutineContext, exception);
            } catch (Throwable handlerFailure) {
                Thread thread = Thread.currentThread();
                Thread.UncaughtExceptionHandler uncaughtExceptionHandler = thread.getUncaughtExceptionHandler();
                Throwable reported;
                // A handler that rethrows the same exception has it reported as is; any other
                // handler failure is wrapped in a RuntimeException with the original exception
                // added as suppressed.
                if (exception == handlerFailure) {
                    reported = exception;
                } else {
                    RuntimeException runtimeException = new RuntimeException("Exception while trying to handle coroutine exception", handlerFailure);
                    ExceptionsKt.addSuppressed(runtimeException, exception);
                    reported = runtimeException;
                }
                uncaughtExceptionHandler.uncaughtException(thread, reported);
            }
        }
        // Runs after all handlers, even when some of them failed.
        Thread thread = Thread.currentThread();
        thread.getUncaughtExceptionHandler().uncaughtException(thread, exception);
    }
}
