/*
 * Ends initAndConfig: stores preloadConfig's readiness flag in configInited, sends the InitReport
 * with the raw code, and calls the user callback. The callback gets 8000 only when local and
 * config init both hold. Otherwise it passes the code through, for example (8005, "config init
 * timeout") or (8004, "init failed.").
 */
package verify.core;

import app.auth.GenericCallback;
import event.EventReporter;

class ConfigResultCallback implements GenericCallback<Boolean> {
   final ConfigInitCallback configInit;

   ConfigResultCallback(ConfigInitCallback configInit) {
      this.configInit = configInit;
   }

   public void onValue(int code, Boolean result) {
      int resultCode = code;
      this.configInit.authManager.configInited.set(result);
      String msg;
      if (this.configInit.authManager.localInited.get() && this.configInit.authManager.configInited.get()) {
         resultCode = 8000;
         EventReporter.event(1001, "配置文件初始化成功");
         msg = "config init success";
      } else {
         if (code == 8005) {
            EventReporter.event(1002, "配置文件初始化失败");
            msg = "config init timeout";
         } else {
            msg = "init failed.";
         }
      }

      this.configInit.initReport.setCode(code);
      this.configInit.initReport.stopTimer();
      this.configInit.initReport.report(this.configInit.context);
      if (this.configInit.callback != null) {
         this.configInit.callback.onValue(resultCode, msg);
      }

   }
}
