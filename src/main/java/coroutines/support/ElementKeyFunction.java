/*
 * Stateless one-argument Kotlin function, shared through INSTANCE, that narrows a coroutine
 * context element to CoroutineContextKeyElement and yields null for any other element.
 */
package coroutines.support;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ElementKeyFunction extends Lambda implements Function1 {

    public static final ElementKeyFunction INSTANCE = new ElementKeyFunction();

    public ElementKeyFunction() {
        // Arity 1 matches the single argument invoke takes.
        super(1);
    }

    @Override
    public final Object invoke(Object obj) {
        // An argument that is not an Element fails here with ClassCastException instead of
        // returning null.
        CoroutineContext.Element element = (CoroutineContext.Element) obj;
        if (element instanceof CoroutineContextKeyElement) {
            return (CoroutineContextKeyElement) element;
        }
        return null;
    }
}
