/*
 * Runs on the UI side to turn version-check message codes into dialogs. Codes 0 and 2 show a
 * failure or success state on the optional progress dialog and then dismiss it. Codes 1 and 3
 * store the UpdateInfo, close the progress dialog after a delay, and then prompt the user. The
 * prompt offers to install if the package file already exists in the update directory, and to
 * download it otherwise. Declining an automatic check raises a per-version count in
 * SettingsManager; CheckVersionTask reads that count to stop offering the version.
 */
package app.update;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.telteria.exam.App;
import com.telteria.exam.R;
import com.telteria.exam.common.ui.CommonDialog;
import com.telteria.exam.thread.ThreadManager;
import com.telteria.exam.update.UpdateInfo;
import com.telteria.exam.update.UpdateService;

import app.settings.SettingsManager;
import storage.ScreenUtils;
import dialog.UpdateDialog;

import java.io.File;

public class UpdateHandler extends Handler {
	private Context         context         = null;
	private UpdateDialog    updateDialogView      = null;
	/**
	 * Set by messages 1 and 3 and read later by the delayed prompt and the button listeners. A
	 * newer message that arrives within the 3-second delay replaces it.
	 */
	private UpdateInfo      updateInfo      = null;

	public UpdateHandler(Context context) {
		this(context, null);
	}

	public UpdateHandler(Context context, UpdateDialog updateDialog) {
		this.context         = context;
		this.updateDialogView      = updateDialog;
	}

	@Override
	public void handleMessage(Message msg) {
		// 0 = check failed, 1 = update available, 2 = nothing to update. Code 3 is the forced
		// variant and is not sent by CheckVersionTask.
		switch(msg.what) {
		case 0:
			scheduleFailureDismiss();
			break;
		case 1:
			updateInfo = (UpdateInfo) msg.obj;
			dismissAndCheck(false);
			break;
		case 2:
			scheduleDialogDismiss();
			break;
		case 3:
			// forced update: the dialog cannot be cancelled and declining exits the app
			updateInfo = (UpdateInfo) msg.obj;
			dismissAndCheck(true);
			break;
		default:
			break;
		}
	}

	private void scheduleDialogDismiss() {
		// Both runnables are scheduled at once with delays measured from now. The success state
		// appears at 2000 ms and the dialog closes at 4000 ms, so the result stays visible for 2
		// seconds.
		ThreadManager.runDelayed(new Runnable() {
			@Override
			public void run() {
				if (updateDialogView != null) {
					updateDialogView.showSuccess();
				}
			}
		}, 2000);
		ThreadManager.runDelayed(new Runnable() {
			@Override
			public void run() {
				if (updateDialogView != null) {
					updateDialogView.dismiss();
				}
			}
		}, 4000);
	}

	private void scheduleFailureDismiss() {
		// Same timing as the success path: the failure shows at 2000 ms and the dialog is
		// dismissed at 4000 ms.
		ThreadManager.runDelayed(new Runnable() {
			@Override
			public void run() {
				if (updateDialogView != null) {
					updateDialogView.showFailure();
				}
			}
		}, 2000);
		ThreadManager.runDelayed(new Runnable() {
			@Override
			public void run() {
				if (updateDialogView != null) {
					updateDialogView.dismiss();
				}
			}
		}, 4000);
	}

	private void dismissAndCheck(final boolean forceUpdate) {
		// The prompt still runs when no progress dialog was given; only the dismiss is skipped.
		ThreadManager.runDelayed(new Runnable() {
			@Override
			public void run() {
				if (updateDialogView != null) {
					updateDialogView.dismiss();
				}
				promptUpdate(forceUpdate);
			}
		}, 3000);
	}

	private void showUpdateDialog(final boolean forceUpdate) {
		final CommonDialog dialog = new CommonDialog(context,
				context.getString(R.string.update_tips), updateInfo.description);
		dialog.setNegativeButton(
				updateInfo.isAutoCheck ? context.getString(R.string.update_cancel) : context.getString(R.string.manually_update_cancel),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// exitApp is called before the dismiss.
						if (forceUpdate) {
							ScreenUtils.exitApp();
						}
						dialog.dismiss();
						// Only automatic checks record declines. For example, after two declines
						// of version 2.0 the stored count is 2, and the next automatic check of
						// 2.0 sends 2 instead of 1.
						if (updateInfo.isAutoCheck) {
							int count = SettingsManager.getInstance().getVersionUpdateCheck(updateInfo.version);
							SettingsManager.getInstance().setVersionUpdateCheck(updateInfo.version, ++count);
						}
					}
				}
		);
		dialog.setPositiveButton(
				updateInfo.isAutoCheck ? context.getString(R.string.update_ok) : context.getString(R.string.manually_update_ok),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();

						startUpdateService();
					}
				}
		);
		if (forceUpdate) {
			dialog.setCancelable(false);
		}
		dialog.show();
	}

	private void startUpdateService() {
		Intent intent = new Intent(context, UpdateService.class);
		// The service receives the whole UpdateInfo under the "UpdateInfo" extra.
		intent.putExtra("UpdateInfo", updateInfo);
		App.getInstance().startService(intent);
	}

	private void showInstallDialog(final boolean forceUpdate) {
		final CommonDialog dialog = new CommonDialog(context,
				context.getString(R.string.update_tips), updateInfo.description);
		dialog.setNegativeButton(
				updateInfo.isAutoCheck ? context.getString(R.string.update_cancel) : context.getString(R.string.manually_update_cancel),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (forceUpdate) {
							ScreenUtils.exitApp();
						}
						dialog.dismiss();
						if (updateInfo.isAutoCheck) {
							int count = SettingsManager.getInstance().getVersionUpdateCheck(updateInfo.version);
							SettingsManager.getInstance().setVersionUpdateCheck(updateInfo.version, ++count);
						}
					}
				}
		);
		dialog.setPositiveButton(
				updateInfo.isAutoCheck ? context.getString(R.string.update_ok) : context.getString(R.string.manually_update_ok),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						String url = updateInfo.url;
						// The name keeps its leading slash: a url ending in "/app-2.apk" gives
						// "/app-2.apk". Appended to the update dir, it yields the same path
						// promptUpdate checks.
						String filePath = url.substring(url.lastIndexOf("/"));

						filePath = App.getInstance().getUpdateDir() + filePath;
						UpdateService.installApk(context, filePath);
					}
				}
		);
		if (forceUpdate) {
			dialog.setCancelable(false);
		}
		dialog.show();
	}

	private void promptUpdate(boolean forceUpdate) {
		// A null context, info or url leaves the user with no dialog.
		if (context != null) {
			UpdateInfo info = updateInfo;
			if(info == null) return;

			String url = info.url;
			if(url != null) {
				String fullPath = url.substring(url.lastIndexOf("/"));
				// an already downloaded package is offered directly
				File file = new File(App.getInstance().getUpdateDir() + fullPath);
				if (file.exists()) {
					showInstallDialog(forceUpdate);
				} else {
					showUpdateDialog(forceUpdate);
				}
			}
			
		}
	}
}
