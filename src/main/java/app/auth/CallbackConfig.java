/*
 * Mutable holder for an ActionCallback, an enabled flag and a timeout. A new instance starts
 * enabled, with timeout 10000 and a null callback, and each setter overwrites its value without
 * any check.
 */
package app.auth;

public class CallbackConfig {
    private boolean enabled = true;
    private int timeout = 10000;
    private ActionCallback callback;

    public ActionCallback getCallback() {
        return callback;
    }

    public int getTimeout() {
        return timeout;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setCallback(ActionCallback cb) {
        callback = cb;
    }

    public void setEnabled(boolean b) {
        enabled = b;
    }

    public void setTimeout(int t) {
        timeout = t;
    }
}
