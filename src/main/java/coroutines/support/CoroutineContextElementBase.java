/*
 * Interceptor element base with a lastActive field; isEnabled always returns false.
 */
package coroutines.support;

public abstract class CoroutineContextElementBase extends CoroutineContextKeyElement {

    public long lastActive;

    public final boolean isEnabled() {
        return false;
    }
}
