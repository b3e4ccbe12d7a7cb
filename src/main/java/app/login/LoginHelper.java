/*
 * Runs one-key phone-number login through VerifySdk, and falls back to a full-screen web login
 * page when the SDK is unsupported or authorization does not succeed. startLogin checks SDK
 * support, installs the authorization page layout through buildAuthPage, then starts loginAuth,
 * whose result goes to onAuthResult. On code 6000 the SDK token is posted to the one-key login
 * endpoint, and the response body goes to ExamSession; any other code opens the web page. The
 * static prepareOneKeyLogin warms up the SDK, and verifyToken re-checks the stored session token.
 */
package app.login;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lib.base.exception.ResultException;
import com.telteria.exam.App;
import com.telteria.exam.R;
import com.telteria.exam.thread.ThreadManager;
import com.telteria.exam.view.BrowserView;
import com.telteria.exam.view.ExamWebJsBridge;

import storage.DensityUtil;

import java.util.HashMap;

import org.json.JSONObject;

import config.AppConfig;

import app.auth.ActionCallback;
import app.auth.CodeCallback;
import app.auth.CustomViewListener;
import app.auth.GenericCallback;
import app.auth.LoginConfig;
import app.auth.VerifySdk;

import browser.BrowserManager;

import callback.HttpCallback;
import callback.HttpCallbackDefaults;

import http.HttpManager;

import http.StringBody;

public class LoginHelper {

	/**
	 * Created once per helper, so every showLoginPage call reuses the same browser view.
	 */
	private BrowserView browser;
	private Context context;

	public LoginHelper(Context context, BrowserManager bm) {
		this.context = context;
		browser = new BrowserView(context, new ExamWebJsBridge(0));
	}

	// TokenCheck
	public static void verifyToken() {
		// A missing token defaults to empty, and then no request is sent at all.
		String token = ExamSession.getValueOrDefault(ExamSession.getUserData(), "token", "");
		if (token.isEmpty()) {
			return;
		}
		// The token travels as a query parameter, with empty header and parameter maps.
		HttpManager.Companion.getInstance().get(AppConfig.CHECK_TOKEN_URL + "?token=" + token, new HashMap<>(), new HashMap<>(), null, new HttpCallback<JSONObject>() {
			@Override
			public void onSuccess(JSONObject obj) {
				// Any status other than 200, including a missing field that defaults to 0, clears
				// the login through handleLoginToken(null, true); onError does not call
				// handleLoginToken.
				if (200 != ExamSession.optJsonValue(obj, "status", 0)) {
					ExamSession.handleLoginToken(null, true);
				}
			}

			@Override
			public void onStart() {
				HttpCallbackDefaults.onStart(this);
			}

			@Override
			public void onError(ResultException e) {
				HttpCallbackDefaults.onError(this, e);
			}

			@Override
			public void onComplete() {
				HttpCallbackDefaults.onComplete(this);
			}
		});
	}

	private void submitLoginData(String data) {
		// The data string is posted unchanged as a JSON body; onAuthResult passes the SDK login
		// token here.
		HttpManager.Companion.getInstance().post(AppConfig.ONE_KEY_LOGIN_URL, new StringBody("application/json", data), null, new HttpCallback<String>() {
			@Override
			public void onSuccess(String body) {
				// The raw response body is handed to handleLoginToken, which does any parsing.
				ExamSession.handleLoginToken(body, true);
			}

			@Override
			public void onStart() {
				HttpCallbackDefaults.onStart(this);
			}

			@Override
			public void onError(ResultException e) {
				HttpCallbackDefaults.onError(this, e);
			}

			@Override
			public void onComplete() {
				HttpCallbackDefaults.onComplete(this);
			}
		});
	}

	public static void prepareOneKeyLogin() {
		VerifySdk.setDebugMode(true);
		// The code and number returned by the pre-fetch are ignored; the callback only gates the
		// auth-code request.
		VerifySdk.preGetPhoneNumber(App.getContext(), new GenericCallback<String>() {
			@Override
			public void onValue(int code, String phone) {
				// Support is checked only after the pre-fetch has called back.
				if (!VerifySdk.isSupported(App.getContext())) {
					return;
				}
				VerifySdk.requestAuthCode(App.getContext(), 5000, new CodeCallback() {
					@Override
					public void onCodeResult(int code, String message) {

					}
				});
			}
		});
	}

	private void onAuthResult(int errorCode, String lastToken, String platformResponse) {
		// 6000: the SDK returned a login token to exchange with the server
		if (errorCode == 6000) {
			submitLoginData(lastToken);
		} else {
			// Every code other than 6000 ends on the web login page.
			showLoginPage();
		}
	}

	private void buildAuthPage() {
		TextView otherLoginText = new TextView(context);
		otherLoginText.setText("其他登陆方式");
		otherLoginText.setTextSize(14f);
		otherLoginText.setTextColor(0xff999999);
		// -2 is WRAP_CONTENT, and -1 in addRule is RelativeLayout.TRUE, so the text wraps its
		// content and sits centred at the bottom.
		RelativeLayout.LayoutParams otherLoginParams = new RelativeLayout.LayoutParams(-2, -2);
		// A 50 dp bottom margin, converted to pixels for the current screen density.
		otherLoginParams.setMargins(0, 0, 0, DensityUtil.dp2px(context, 50f));
		otherLoginParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
		otherLoginParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		otherLoginText.setLayoutParams(otherLoginParams);

		ImageView logo = new ImageView(context);
		logo.setImageResource(R.drawable.out_return);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-2, -2);
		// A 12 dp left margin keeps the nav image off the screen edge, vertically centred in the
		// bar.
		layoutParams.setMargins(DensityUtil.dp2px(context, 12f), 0, 0, 0);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
		logo.setLayoutParams(layoutParams);

		// The layout must be installed before loginAuth runs, which is why startLogin calls
		// buildAuthPage first; the offsets and sizes are passed to the SDK as given.
		LoginConfig loginConfig = new LoginConfig.Builder()
				.setNavColor(0xFF0086D0)
				.setNavText("选择登陆方式")
				.setNavTextColor(0xFFFFFFFF)
				.setNavReturnImage("umcsdk_return_bg")
				.setNavTransparent(true)
				.setNavReturnBtnHidden(true)
				.setLogoHidden(true)
				.setLogoWidth(271)
				.setLogoHeight(37)
				.setLogoOffsetY(174)
				.setBackgroundImage("login_bg")
				.setLoginBtnText("本机号码一键登录")
				.setLoginBtnTextColor(0xFFFFFFFF)
				.setLoginBtnImage("umcsdk_login_btn_bg")
				.setLoginBtnWidth(330)
				.setLoginBtnHeight(44)
				.setLoginBtnTextSize(18)
				.setLoginBtnOffsetY(341)
				.setAppPrivacyOne("《示例应用用户注册协议》", "https://api.sample.example/static/user/user.html?app_name=示例应用")
				.setAppPrivacyTwo("《示例应用隐私政策》", "https://api.sample.example/static/private.html?app_name=示例应用")
				.setPrivacyText("我已阅读并同意", "")
				.setPrivacyColors(0xFF999999, 0xFF1677FF)
				.setPrivacyTextMargin(11)
				.setUncheckedImage("uncheck_image")
				.setCheckedImage("check_image")
				.setToast(true, null)
				.setPrivacyTextWidth(312)
				.setPrivacyTextSize(18)
				.setPrivacyGravity(17)
				.setPrivacyTopOffsetY(401)
				.setPrivacyCheckboxInCenter(true)
				.setPrivacyNavColor(0xFFFFFFFF)
				.setPrivacyNavTextColor(0xFF333333)
				.setPrivacyNavTitleOne("示例应用用户注册协议")
				.setPrivacyNavTitleTwo("示例应用隐私政策")
				.setPrivacyUnderlined(true)
				.setPrivacyTextBold(true)
				.setPrivacyNavTitleBold(true)
				.addNavCustomView(logo)
				.addNavCustomView(logo)
				.setStatusBarColor(0xFF333333)
				.setNumberOffsetY(220)
				.setNumberSize(18)
				.setNumberTextBold(true)
				.setSloganTextColor(0xFF999999)
				.setSloganOffsetY(314)
				.setSloganOffsetX(12)
				.setLoginBtnTextBold(true)
				.setPrivacyChecked(true)
				.setPrivacyTextCentered(true)
				.setPrivacyToastRepeat(true)
				.setPrivacyClickable(true)
				.addCustomView(otherLoginText, false, new CustomViewListener() {
					@Override
					public void onCustomViewCreated(Context context, View customView) {

					}
				})
				.build();
		VerifySdk.setLoginConfig(loginConfig);
	}

	public void startLogin() {
		// When the SDK is unsupported, the web page opens directly and no authorization layout is
		// built.
		if (!VerifySdk.isSupported(context)) {
			showLoginPage();
			return;
		}
		buildAuthPage();
		// Results reach onAuthResult through the method reference; the ActionCallback ignores its
		// code and result.
		VerifySdk.loginAuth(context, true, this::onAuthResult, new ActionCallback() {
			@Override
			public void onResult(int code, String result) {

			}
		});
	}

	public void showLoginPage() {
		// The server URL is encoded, so its own ':', '/', '?' or '&' characters cannot break the
		// page's query string.
		browser.show("/html/login_admin.html?server=" + Uri.encode(AppConfig.serverUrl), BrowserView.VIEW_STYLE.BS_FULLSCREEN, 0, 0);

		// The SDK authorization page is dismissed after a delay of 500, once the web page has been
		// requested; this also runs on the unsupported path, where no authorization page was
		// opened.
		ThreadManager.postDelayed(new Runnable() {
			@Override
			public void run() {
				VerifySdk.dismissAuthPage();
			}
		}, 500);
	}
}
