// Small replacement for the coroutine runtime's lookups on a single context element.
package util;

import coroutinecontext.ContextElement;
import coroutinecontext.ContextKey;
import coroutinecontext.EmptyContext;
import coroutinecontext.ExecutionContext;

public final class ElementDefaults {
    private ElementDefaults() {}

    /** The element itself when it has this key, else null. */
    public static ContextElement get(ContextElement element, ContextKey key) {
        return element.getKey() == key ? element : null;
    }

    /** The empty context when the element has this key, else the element. */
    public static ExecutionContext minusKey(ContextElement element, ContextKey key) {
        return element.getKey() == key ? EmptyContext.INSTANCE : element;
    }
}
