/*
 * Abstract callback that receives an integer code together with a content string.
 */
package app.auth;

public abstract class ActionCallback {
    public abstract void onResult(int code, String content);
}
