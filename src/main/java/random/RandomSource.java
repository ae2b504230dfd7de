/*
 * Abstract source of random ints through nextInt2, with two shared instances. defaultSource is
 * thread-local, and zeroSource is serializable, ignores its constructor argument and forwards
 * every call to defaultSource.
 */
package random;

import java.io.Serializable;

public abstract class RandomSource {
    public static final SerializableRandomSource zeroSource = new SerializableRandomSource(0);
    public static final RandomSource defaultSource = new ThreadLocalRandomSource();
    
    public static final class SerializableRandomSource extends RandomSource implements Serializable {
        public SerializableRandomSource(int i) {
        }

        @Override public final int nextInt2() {
            return defaultSource.nextInt2();
        }
    }

    public abstract int nextInt2();
}
