/*
 * Caches the JVM's processor count once, at class initialization.
 */
package concurrent;

public final class CoroutineConstants {
    public static final int availableProcessors = Runtime.getRuntime().availableProcessors();
}
