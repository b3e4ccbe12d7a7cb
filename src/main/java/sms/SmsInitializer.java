/*
 * Lazily created singleton that initializes DeviceInfo once and reports event 1008 when that
 * succeeds.
 */
package sms;

import android.content.Context;

import app.garrovia.AuthLog;
import device.info.DeviceInfo;
import event.EventReporter;

public class SmsInitializer {
    private static SmsInitializer mInstance;
    private boolean mInited = false;

    private SmsInitializer() {
    }

    public static SmsInitializer getInstance() {
        if (mInstance == null) {
            mInstance = new SmsInitializer();
        }
        return mInstance;
    }

    /**
     * 初始化短信功能,可执行两次及以上
     */
    public void init(Context context) {
        // Repeat calls report event 1007 and return without touching DeviceInfo again.
        if (mInited) {
            EventReporter.report(1007, "SMS已经初始化");
            return;
        }
        // A null context is logged and leaves mInited false, so a later call with a context can
        // still initialize.
        if (context == null) {
            AuthLog.log("SMSSDK", "context  == null ");
            return;
        }
        context.getApplicationContext();
        DeviceInfo.getInstance().init(context);
        EventReporter.report(1008, "SMS初始化成功");
        mInited = true;
    }
}
