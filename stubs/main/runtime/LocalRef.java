// Small replacement for the language runtime's captured local box (a type only here).
package runtime;

public final class LocalRef {
}
