/*
 * Carries initAndConfig's context, normalized timeout, report and user callback into
 * runInMainProcess. When invoked, it starts preloadConfig and hands the outcome to a
 * ConfigResultCallback, which reads these fields back.
 */
package verify.core;

import android.content.Context;

import app.auth.GenericCallback;
import app.report.InitReport;

class ConfigInitCallback implements GenericCallback<Void> {
   final Context context;
   final int preloadTimeout;
   final InitReport initReport;
   final GenericCallback<String> callback;
   final AuthManager authManager;

   ConfigInitCallback(AuthManager authManager, Context context, int preloadTimeout, InitReport initReport, GenericCallback<String> callback) {
      this.authManager = authManager;
      this.context = context;
      this.preloadTimeout = preloadTimeout;
      this.initReport = initReport;
      this.callback = callback;
   }

   public void onValue(int code, Void data) {
      this.authManager.preloadConfig(this.context, this.preloadTimeout, new ConfigResultCallback(this));
   }
}
