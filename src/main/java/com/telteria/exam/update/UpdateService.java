/*
 * Downloads an update package through the system DownloadManager and opens the package installer
 * once the file's MD5 matches the announced one. Construction obtains the DownloadManager and
 * registers a completion receiver. onHandleIntent reads an UpdateInfo extra, stores its checksum
 * and file name, and enqueues the download into the app's update directory. When the completion
 * broadcast for the stored id arrives, the receiver unregisters itself, checks the status, hashes
 * the file and calls installApk. downloadId, expectedMd5 and fileName are shared between the
 * worker thread and the receiver, so a later intent replaces what the receiver waits for.
 */
package com.telteria.exam.update;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.telteria.exam.App;
import com.telteria.exam.utils.SecurityUtil;

import app.update.DownloadStatusReader;

import storage.Logger;

import java.io.File;

public class UpdateService extends IntentService {
	
	private DownloadReceiver						downloadReceiver;
	private DownloadStatusReader					downloadQuery;
	private DownloadManager							downloadManager;
	private long									downloadId;
	
	private String									expectedMd5;
	private String									fileName;
	
	public UpdateService() {
		this("UpdateService");
	}
	
	/**
	 * The service's own Context is not attached while the constructor runs, so initDownload works
	 * through the application instance, and the receiver is registered once per service object.
	 */
	public UpdateService(String name) {
		super(name);
		initDownload();
	}

	private void initDownload() {
		downloadManager = (DownloadManager) App.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
		downloadQuery = new DownloadStatusReader(downloadManager);
		downloadReceiver = new DownloadReceiver();
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		App.getInstance().registerReceiver(downloadReceiver, filter);
	}
	
	/**
	 * Opens the system installer for the file at apkPath in a new task; returns true once the
	 * activity is started, and false, after logging, if any step throws.
	 */
	public static boolean installApk(Context ctx, String apkPath){
		try {  
			Intent intent = new Intent(Intent.ACTION_VIEW);  
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			File file = new File(apkPath);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				Uri apkUri = FileProvider.getUriForFile(ctx, "com.renlalio.exam.fileProvider", file);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
			}else{
				intent.setDataAndType(Uri.fromFile(file),  "application/vnd.android.package-archive");
			}
			ctx.startActivity(intent);
			return true;
	    } catch (Exception e) { 
	        Log.e("UpdateService", "install failed", e);
	        return false;
	    } 
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
			// Without an UpdateInfo extra there is nothing to download, so the intent is dropped.
			if (intent == null || intent.getSerializableExtra("UpdateInfo") == null)
				return;
			try {
				UpdateInfo updateInfo = (UpdateInfo) intent.getSerializableExtra("UpdateInfo");
				expectedMd5 = updateInfo.md5;
				String url = updateInfo.url;
				// Takes the text after the last slash as the local name, e.g. a url ending in
				// /pkg/exam.apk gives exam.apk; a url with no slash is used whole.
				fileName = url.substring(url.lastIndexOf("/") + 1);
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
				request.setDestinationUri(Uri.fromFile(new File(App.getInstance().getUpdateDir(), fileName)));
				request.setTitle(fileName);
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				request.setVisibleInDownloadsUi(false);
				// The id is kept so the receiver can tell this download's completion apart from
				// any other download's.
				downloadId = downloadManager.enqueue(request);
			} catch (Exception e) {
				// A null url or a request the DownloadManager rejects lands here, and no download
				// is started.
				Logger.logException(e);
			}
	}

	class DownloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			long receivedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			if (receivedId == downloadId) {
				// Unregistering on the first matching broadcast means one service object acts on
				// at most one completed download.
				App.getInstance().unregisterReceiver(this);
				// Only a successful download goes on to hashing; failed or other statuses are
				// ignored silently.
				int status = downloadQuery.getStatus(downloadId);
				if(status == DownloadManager.STATUS_SUCCESSFUL) {
					StringBuilder sb = new StringBuilder(App.getInstance().getUpdateDir()).append(fileName);
					String filePath = sb.toString();
					String fileMd5 = SecurityUtil.fileMd5(filePath);
					// install only when the downloaded file matches the announced checksum
					if (TextUtils.equals(fileMd5, expectedMd5)) {
						installApk(context, filePath);
					}
				}
			}
		}
	}
}
