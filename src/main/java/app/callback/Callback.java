/*
 * Declares a no-argument, no-result action that callers run through invoke.
 */
package app.callback;

public interface Callback {
    void invoke();
}
