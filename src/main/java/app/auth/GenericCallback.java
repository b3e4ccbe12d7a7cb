/*
 * Generic callback that delivers an integer result plus a value of type T.
 */
package app.auth;

public interface GenericCallback<T> {
    void onValue(int result, T data);
}
