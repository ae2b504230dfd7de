package coroutines.support;

import coroutine.CoroutineContext;
import functions.Function1;
import intrinsics.Lambda;

public final class ElementKeyFunction extends Lambda implements Function1 {

    public static final ElementKeyFunction INSTANCE = new ElementKeyFunction();

    @Override
    public final Object invoke(Object obj) {
        CoroutineContext.Element element = (CoroutineContext.Element) obj;
        if (element instanceof CoroutineContextKeyElement) {
            return (CoroutineContextKeyElement) element;
        }
        return null;
    }
}
