// Small replacement for the coroutine runtime's context join, which the runtime keeps private: it
// adds an element to a context, the element replacing the one with its key.
package coroutinecontext;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

public final class ContextJoiner implements Function2<Object, Object, Object> {
    public static final ContextJoiner INSTANCE = new ContextJoiner();

    private ContextJoiner() {}

    @Override
    public Object invoke(Object context, Object element) {
        return CoroutineContext.DefaultImpls.plus((CoroutineContext) context, (CoroutineContext.Element) element);
    }
}
