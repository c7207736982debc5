// Small replacement for the language runtime's no-argument function type.
package functions;

import kotlin.jvm.functions.Function0;

public interface Thunk extends Function0<Object> {
}
