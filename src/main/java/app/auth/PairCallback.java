/*
 * Callback that delivers an integer code together with two strings.
 */
package app.auth;

public interface PairCallback {
    void onPairResult(int code, String first, String second);
}
