// Small replacement for the language runtime's captured-variable box (a type only here).
package runtime;

public final class ValueRef {
}
