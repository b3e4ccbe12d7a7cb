/*
 * Runs on a worker thread to ask the server whether a newer app version exists, and reports the
 * outcome to the given Handler as message codes. Code 0 means the check failed: the local version
 * name could not be read, nothing was read from the server, or the reply could not be parsed. Code
 * 2 means there is nothing to offer, and code 1 carries an UpdateInfo in msg.obj. The three codes
 * match the cases UpdateHandler handles. With autoCheck set, a version already declined twice is
 * not offered again.
 */
package app.update;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.telteria.exam.update.UpdateInfo;

import app.settings.SettingsManager;
import network.UrlUtils;
import storage.Logger;
import storage.ScreenUtils;
import config.AppConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckVersionTask implements Runnable {
	private static String TAG = CheckVersionTask.class.getSimpleName();

	private static String KEY_DATA  = "data";
	private static String KEY_VER   = "ver";
	private static String KEY_DES   = "des";
	private static String KEY_URL   = "url";
	private static String KEY_MD5   = "md5";

	private String localVersion = "";
	private boolean  autoCheck = false;
	private Handler handler = null;

	public CheckVersionTask(Handler handler, boolean autoCheck) {
		this.handler = handler;
		this.autoCheck = autoCheck;
	}

	// Compares dotted versions part by part, numbers by value, so 1.10.0 is newer than 1.9.0.
	private static int compareVersions(String a, String b) {
		// Splitting on the escaped dot gives parts such as ["1", "10", "0"].
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			// A missing part counts as "0", so "1.2" and "1.2.0" compare equal.
			String p = i < x.length ? x[i] : "0";
			String q = i < y.length ? y[i] : "0";
			// Numeric parts compare as numbers, so "1.10" against "1.9" gives 10 vs 9, a positive
			// result. Any non-numeric part falls back to string order.
			int diff = p.matches("\\d+") && q.matches("\\d+") ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
			if (diff != 0) {
				return diff;
			}
		}
		return 0;
	}

	@Override
	public void run() {

		try {
			// If the local version name cannot be read, there is nothing to compare against, so
			// the run reports failure (0) and stops.
			localVersion = ScreenUtils.getVersionName();
		} catch (Exception e) {
			Logger.logException(e);
			handler.sendEmptyMessage(0);
			return;
		}

		String url = AppConfig.checkVersionUrl;
		url = UrlUtils.buildUrl(url);

		url = UrlUtils.sign(url);

		Logger.logInfo(TAG, "check_version_url:" + url);

		StringBuilder builder = new StringBuilder(32);
		BufferedReader reader = null;

		try {
			URL realUrl = new URL(url);
			// 打开和URL之间的连接
			URLConnection connection = realUrl.openConnection();
			// 设置通用的请求属性
			connection.setRequestProperty("accept", "*/*");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Charset", String.valueOf(StandardCharsets.UTF_8));
			connection.setConnectTimeout(10000);
			// 建立实际的连接
			connection.connect();

			// 定义 BufferedReader输入流来读取URL的响应
			reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines are joined without separators. After an IO error the builder keeps
				// whatever was read so far.
				builder.append(line);
			}
			Logger.logDebug("","返回的 result === " + builder);
		} catch (MalformedURLException e) {
			Logger.logException(e);
		} catch (IOException e) {
			Logger.logException(e);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				Logger.logException(e);
			}
		}

		String result = builder.toString();
		Logger.logInfo(TAG, result);

		// An empty body, including one left by a failed connection, reports 0.
		if(TextUtils.isEmpty(result)) {
			handler.sendEmptyMessage(0);
		} else {
			Logger.logInfo(TAG, "not empty");

			String ver = "";
			String des = "";
			String uri = "";
			String md5 = "";

			UpdateInfo info = new UpdateInfo();

			try {
				int start = result.indexOf("{");
				int end = result.lastIndexOf("}");

				// Keeps the text from the first "{" to the last "}", so noise around the JSON is
				// dropped. With no "{", start is -1 and substring throws, which the generic catch
				// turns into 0.
				result = result.substring(start, end + 1);

				JSONObject root = new JSONObject(result);

				// A missing "status" throws JSONException, giving 0. Any status other than 200
				// gives 2.
				if(200 == root.getInt("status")) {
					Logger.logInfo(TAG, "needupdate=true");

					boolean needupdate = true;

					if(!root.has(KEY_DATA)) {
						handler.sendEmptyMessage(2);
						Logger.logInfo(TAG, "data is null..");
						return;
					}

					JSONObject dataObj = root.getJSONObject(KEY_DATA);
					if(dataObj.has(KEY_VER) && dataObj.has(KEY_MD5) && dataObj.has(KEY_URL)) {

						ver = dataObj.getString(KEY_VER);
						// A null local version name ends the run with 2 instead of failing inside
						// compareVersions.
						if(null == ver || localVersion == null) {
							handler.sendEmptyMessage(2);
							Logger.logInfo(TAG, "version is null..");
							return;
						}
						// Only a strictly newer server version continues. An equal or older one
						// gives 2.
						if(compareVersions(ver, localVersion) <= 0) {
							handler.sendEmptyMessage(2);
							Logger.logInfo(TAG, "local version higher..");
							return;
						}

						uri = dataObj.getString(KEY_URL);
						if(TextUtils.isEmpty(uri)) {
							handler.sendEmptyMessage(2);
							Logger.logInfo(TAG, "url is null..");
							return;
						}

						Logger.logInfo(TAG, "need check autocheck");
						// automatic checks stop prompting once a version has been declined twice
						if(autoCheck && (SettingsManager.getInstance().getVersionUpdateCheck(ver) >= 2)) {
							// Clearing needupdate stops the code 1 message from also being sent.
							// Manual checks never read the decline count.
							handler.sendEmptyMessage(2);
							needupdate = false;
						}

						if(needupdate) {
							md5 = dataObj.getString(KEY_MD5);
							// The description is optional; optString yields an empty string when
							// it is absent.
							des = dataObj.optString(KEY_DES);

							info.version = ver;
							info.description = des;
							info.url = uri;
							info.md5 = md5;
							info.isAutoCheck = autoCheck;

							Logger.logInfo(TAG, "need update");
							Message msg = handler.obtainMessage();
							msg.what = 1;
							msg.obj = info;
							handler.sendMessage(msg);
						}
					} else {
						handler.sendEmptyMessage(2);
						Logger.logInfo(TAG, "some key is null..");
					}
				} else {
					// 服务器在进行数据处理的过程中出现问题
					handler.sendEmptyMessage(2);
				}

			} catch (JSONException e) {
				Logger.logException(e);
				// Any parse or lookup error, including a failed substring, reports 0.
				handler.sendEmptyMessage(0);
			} catch (Exception e) {
				Logger.logException(e);
				handler.sendEmptyMessage(0);
			}
		}
	}
}
