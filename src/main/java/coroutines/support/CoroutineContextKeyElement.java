/*
 * Abstract continuation interceptor element whose lookup and removal honour both the plain
 * ContinuationInterceptor key and the polymorphic KEY. The element registers under
 * ContinuationInterceptor.Key. get and minusKey accept that key directly, or any
 * AbstractCoroutineContextKey whose base matches, and then use the key's cast function,
 * ElementKeyFunction for KEY, to check that this element has the requested type.
 */
package coroutines.support;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.AbstractCoroutineContextKey;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.DebugStringsKt;

public abstract class CoroutineContextKeyElement extends AbstractCoroutineContextElement implements ContinuationInterceptor {

    /**
     * Polymorphic key: a lookup with it finds this element only when the element is a
     * CoroutineContextKeyElement.
     */
    public static final Key KEY = new Key();

    public static final class Key extends AbstractCoroutineContextKey<ContinuationInterceptor, CoroutineContextKeyElement> {
        public Key() {
            super(ContinuationInterceptor.Key, ElementKeyFunction.INSTANCE);
        }
    }

    @Override
    public final <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> requestedKey) {
        Intrinsics.checkNotNullParameter(requestedKey, "key");
        // For a polymorphic key, isSubKey matches when getKey() is the key itself or its base key;
        // tryCast then applies the key's cast function, which yields null for an element of
        // another type.
        if (requestedKey instanceof AbstractCoroutineContextKey) {
            AbstractCoroutineContextKey contextKey = (AbstractCoroutineContextKey) requestedKey;
            CoroutineContext.Key<?> key = getKey();
            Intrinsics.checkNotNullParameter(key, "key");
            if (contextKey.isSubKey$kotlin_stdlib(key)) {
                E element = (E) contextKey.tryCast$kotlin_stdlib(this);
                if (element instanceof CoroutineContext.Element) {
                    return element;
                }
            }
        } else if (ContinuationInterceptor.Key == requestedKey) {
            return (E) this;
        }
        return null;
    }

    @Override
    public final CoroutineContext minusKey(CoroutineContext.Key<?> requestedKey) {
        Intrinsics.checkNotNullParameter(requestedKey, "key");
        if (requestedKey instanceof AbstractCoroutineContextKey) {
            AbstractCoroutineContextKey contextKey = (AbstractCoroutineContextKey) requestedKey;
            CoroutineContext.Key<?> key = getKey();
            Intrinsics.checkNotNullParameter(key, "key");
            if (!contextKey.isSubKey$kotlin_stdlib(key)) {
                return this;
            }
            // Removal happens only when the cast succeeds; otherwise the context stays as this
            // element.
            if (contextKey.tryCast$kotlin_stdlib(this) != null) {
                return EmptyCoroutineContext.INSTANCE;
            }
            return this;
        } else if (ContinuationInterceptor.Key == requestedKey) {
            return EmptyCoroutineContext.INSTANCE;
        } else {
            return this;
        }
    }

    public CoroutineContextKeyElement() {
        super(ContinuationInterceptor.Key);
    }

    @Override
    public String toString() {
        // For example, a subclass named Foo prints as Foo@ followed by its hex identity address.
        return getClass().getSimpleName() + '@' + DebugStringsKt.getHexAddress(this);
    }
}
