/*
 * Checks that the default RandomSource is a ThreadLocalRandomSource that gives the same Random to
 * repeated calls on one thread and a different one to another thread.
 */
package random;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class ThreadLocalRandomSourceTest {
    @Test
    public void theDefaultSourceKeepsOneRandomPerThread() throws Exception {
        ThreadLocalRandomSource source = (ThreadLocalRandomSource) RandomSource.defaultSource;
        Random mine = source.getRandom();
        assertSame(mine, source.getRandom());
        AtomicReference<Random> other = new AtomicReference<>();
        Thread thread = new Thread(() -> other.set(source.getRandom()));
        thread.start();
        // join makes the other thread's value visible here before it is compared.
        thread.join();
        assertNotSame(mine, other.get());
    }
}
