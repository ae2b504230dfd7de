/*
 * Supplies RandomSourceBase with a java.util.Random per thread. Each thread's Random is created
 * lazily on its first call, so each calling thread draws from its own instance.
 */
package random;

import kotlin.jvm.internal.Intrinsics;

import java.util.Random;

public final class ThreadLocalRandomSource extends RandomSourceBase {
    public final ThreadLocal<Random> random;

    public ThreadLocalRandomSource() {
        // one Random instance per thread
        this.random = new ThreadLocal<Random>() {
            @Override protected Random initialValue() {
                return new Random();
            }
        };
    }

    @Override public final Random getRandom() {
        Random result = this.random.get();
        // Throws if the value stored for this thread is null; the value from initialValue is never
        // null.
        Intrinsics.checkNotNullExpressionValue(result, "implStorage.get()");
        return result;
    }
}
