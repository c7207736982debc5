// Small replacement for the coroutine runtime's stream collector (a type only here).
package flow;

public interface StreamCollector {
}
