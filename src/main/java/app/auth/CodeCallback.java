/*
 * Callback interface that delivers an integer code and a message string.
 */
package app.auth;

public interface CodeCallback {
    void onCodeResult(int code, String message);
}
