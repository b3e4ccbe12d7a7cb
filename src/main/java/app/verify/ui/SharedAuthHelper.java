package app.verify.ui;

import verify.config.VerifyConfigManager;

/**
 * 双重检查加锁的单例
 */
public class SharedAuthHelper extends VerifyConfigManager {

    /**
     * Volatile so other threads never see a partly built instance through the unlocked first
     * check.
     */
    private static volatile SharedAuthHelper instance2;

    private SharedAuthHelper() {

    }

    /**
     * Creates the instance lazily. Only the first caller to take the class lock constructs it.
     */
    public static SharedAuthHelper getInstance2() {
        if (instance2 == null) {
            synchronized (SharedAuthHelper.class) {
                if (instance2 == null) {
                    instance2 = new SharedAuthHelper();
                }
            }
        }
        return instance2;
    }
}
