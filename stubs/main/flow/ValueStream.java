// Small replacement for the coroutine runtime's stream of values (a type only here).
package flow;

public interface ValueStream {
}
