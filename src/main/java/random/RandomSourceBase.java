/*
 * Implements nextInt2 by asking the subclass for a java.util.Random and returning its nextInt, so
 * any int value can come back.
 */
package random;

import java.util.Random;

public abstract class RandomSourceBase extends RandomSource {
    @Override public final int nextInt2() {
        Random random = getRandom();
        return random.nextInt();
    }

    public abstract Random getRandom();
}
