/*
 * Provides one lazily created, process-wide SharedAuthHelper instance.
 */
package app.verify.ui;

import verify.config.VerifyConfigManager;

/**
 * 双重检查加锁的单例
 */
public class SharedAuthHelper extends VerifyConfigManager {

    private static volatile SharedAuthHelper sharedInstance;

    private SharedAuthHelper() {

    }

    public static SharedAuthHelper getSharedInstance() {
        // The volatile field and the second check under the class lock let concurrent first
        // callers create only one instance.
        if (sharedInstance == null) {
            synchronized (SharedAuthHelper.class) {
                if (sharedInstance == null) {
                    sharedInstance = new SharedAuthHelper();
                }
            }
        }
        return sharedInstance;
    }
}
