package coroutines.support;

import coroutine.AbstractCoroutineContextElement;
import coroutine.ContextKey;
import coroutine.ContinuationInterceptor;
import coroutine.CoroutineContext;
import coroutine.EmptyCoroutineContext;

import helpers.TextSizer;
import intrinsics.Checks;

public abstract class CoroutineContextKeyElement extends AbstractCoroutineContextElement implements ContinuationInterceptor {

    public static final Key KEY = new Key();

    public static final class Key extends ContextKey<ContinuationInterceptor, CoroutineContextKeyElement> {
        public Key() {
            super(ContinuationInterceptor.Key.INSTANCE, ElementKeyFunction.INSTANCE);
        }
    }

    @Override
    public final <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> requestedKey) {
        Checks.checkNotNullArg("key", requestedKey);
        if (requestedKey instanceof ContextKey) {
            ContextKey contextKey = (ContextKey) requestedKey;
            CoroutineContext.Key<?> key = getKey();
            Checks.checkNotNullArg("key", key);
            if (key == contextKey || contextKey.baseKey == key) {
                E element = (E) contextKey.safeCast.invoke(this);
                if (element instanceof CoroutineContext.Element) {
                    return element;
                }
            }
        } else if (ContinuationInterceptor.Key.INSTANCE == requestedKey) {
            return (E) this;
        }
        return null;
    }

    @Override
    public final CoroutineContext minusKey(CoroutineContext.Key<?> requestedKey) {
        Checks.checkNotNullArg("key", requestedKey);
        if (requestedKey instanceof ContextKey) {
            ContextKey contextKey = (ContextKey) requestedKey;
            CoroutineContext.Key<?> key = getKey();
            Checks.checkNotNullArg("key", key);
            if (key != contextKey && contextKey.baseKey != key) {
                return this;
            }
            if ((CoroutineContext.Element) contextKey.safeCast.invoke(this) != null) {
                return EmptyCoroutineContext.INSTANCE;
            }
            return this;
        } else if (ContinuationInterceptor.Key.INSTANCE == requestedKey) {
            return EmptyCoroutineContext.INSTANCE;
        } else {
            return this;
        }
    }

    public CoroutineContextKeyElement() {
        super(ContinuationInterceptor.Key.INSTANCE);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '@' + TextSizer.hexAddress(this);
    }
}
