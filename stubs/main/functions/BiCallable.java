// Small replacement for the language runtime's two-argument function type.
package functions;

import kotlin.jvm.functions.Function2;

public interface BiCallable extends Function2<Object, Object, Object> {
}
