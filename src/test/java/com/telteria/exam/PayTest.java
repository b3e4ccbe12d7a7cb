/*
 * Drives in-app payment end to end. A logged-in user opens a member page dialog from the main
 * screen, and its bridge gets the pay command; the intent that command starts is used to build
 * WXEntryActivity as the pay chooser. Submitting the chooser has the backend create an order, and
 * the WeChat SDK starts an activity in the WeChat package. The tests then settle the order on the
 * backend and deliver a PayResp through the SDK's message channel, either to the chooser or to a
 * fresh WXPayEntryActivity. order() sets main and memberPage for later checks, and installWeChat()
 * must run before submitting or no order is made.
 */
package com.telteria.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.telteria.exam.activity.MainActivity;
import com.telteria.exam.view.BrowserView;
import com.telteria.exam.view.ExamWebJsBridge;
import com.telteria.exam.wxapi.WXEntryActivity;
import com.telteria.exam.wxapi.WXPayEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.login.ExamSession;
import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

	/**
	 * The order the member page hands to the pay command; its order_price of 58 is what the
	 * chooser shows as ¥58.0 and what the order query returns as 58.0.
	 */
	private static final String VIP_ORDER = "{\"index\":1,\"order_price\":58,\"lesson_id\":0,\"ad\":0}";

	private final Application app = RuntimeEnvironment.getApplication();
	private MainActivity main;
	private Dialog memberPage;

	/** A phone with WeChat: its package signed with the certificate the SDK checks, naming its pay entry. */
	private void installWeChat() throws Exception {
		// The signature is read by reflection from the SDK's own WX_APP_SIGNATURE constant, so it
		// matches whatever value the SDK compares against.
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		wechat.signatures = new Signature[]{new Signature((String) ReflectionHelpers.getStaticField(
				Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE"))};
		wechat.applicationInfo = new ApplicationInfo();
		wechat.applicationInfo.packageName = "com.tencent.mm";
		wechat.applicationInfo.metaData = new Bundle();
		wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
		// Without this install the SDK finds no WeChat package, which
		// withoutWeChatNoOrderIsMadeAndTheChooserCloses relies on by leaving it out.
		shadowOf(app.getPackageManager()).installPackage(wechat);
	}

	/** A logged-in user opens a member page from the "my" tab and buys there: the pay chooser opens. */
	private ActivityController<WXEntryActivity> order(int button, String page, String order) throws Exception {
		main = Flows.startMain();
		Flows.webLogin(main, "13800007777");
		// The button decides the page: vip_guide leads to the refund page, and vip_item1 leads to
		// the course details of lesson 3, as the assertion below checks.
		main.findViewById(button).performClick();
		memberPage = ShadowDialog.getLatestDialog();
		assertTrue(TestApp.pageOf(memberPage).contains(page));
		// Calls the bridge as the page's JavaScript would; the pay command starts the chooser from
		// main, and that intent is taken next.
		TestApp.<ExamWebJsBridge>bridgeOf(memberPage).exec(ExamWebJsBridge.JID_PAY, order);
		// Returns the controller rather than the activity, so a test can later pass WeChat's
		// answer in through newIntent.
		return Robolectric.buildActivity(WXEntryActivity.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	/** Submits on the chooser and returns the request the SDK hands to WeChat. */
	private Intent submit(WXEntryActivity chooser) throws Exception {
		chooser.findViewById(R.id.pay_submit).performClick();
		// The order request runs off the main thread and posts back, so the looper is idled until
		// an activity start appears; peek leaves it in place for the get below to take.
		TestApp.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent toWeChat = shadowOf(app).getNextStartedActivity();
		assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
		return toWeChat;
	}

	/** WeChat's answer to a pay request, sent to the app's entry activity as WeChat sends it. */
	private Intent weChatResult(Class<?> entry, int errCode) {
		// The PayResp is written into a bundle with the token key, and MMessageActV2.send starts
		// the named entry activity with it; nothing is really launched, so the started intent is
		// read back and returned for the test to deliver.
		PayResp resp = new PayResp();
		resp.errCode = errCode;
		Bundle bundle = new Bundle();
		resp.toBundle(bundle);
		bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = app.getPackageName();
		args.targetClassName = entry.getName();
		args.bundle = bundle;
		MMessageActV2.send(app, args);
		return shadowOf(app).getNextStartedActivity();
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void vipOrderPaidThroughThePayChooserSyncsVip() throws Exception {
		String url = TestApp.startServer();
		installWeChat();
		ActivityController<WXEntryActivity> chooser = order(R.id.vip_guide, "/html/A_full_refund_before.html", VIP_ORDER);
		assertEquals("确认支付 ¥58.0", text(chooser.get(), R.id.pay_submit));
		// Ticking pay_ali_check still ends in a request to the WeChat package and an order with
		// payType 2, as checked below.
		chooser.get().findViewById(R.id.pay_ali_check).performClick();
		Intent toWeChat = submit(chooser.get());

		int id = BackendServer.lastOrderId();
		// The order is marked paid and VIP is granted on the backend before the result is
		// delivered, because the app syncs from the server once WeChat reports success.
		BackendServer.markPaid(id);
		BackendServer.grantVip("13800007777", 1, "2099-12-31");
		// Dropping the first two characters of the prepay id gives the order number that the query
		// is sent with.
		String orderNo = toWeChat.getStringExtra("_wxapi_payreq_prepayid").substring(2);
		JSONObject order = new JSONObject(Flows.post(url + "/api/order/query", "{\"id\":" + id + ",\"orderNo\":\"" + orderNo + "\"}")).getJSONObject("data");
		assertEquals(58.0, order.getDouble("price"), 0);
		assertEquals(1, order.getInt("type"));
		assertEquals(2, order.getInt("payType"));

		// errCode 0 goes to the chooser that is already open, through onNewIntent, rather than to
		// a new activity.
		chooser.newIntent(weChatResult(WXEntryActivity.class, 0));
		TestApp.idleUntil(() -> ExamSession.getUserData().get("k1_expire") != null);
		assertTrue(chooser.get().isFinishing());
		assertEquals("2099-12-31到期", text(main, R.id.u_vipinfo));
		WebView web = (WebView) ((BrowserView) memberPage).getWebView().getView();
		// After payment the member page is told through JavaScript: goPayAfter() is the last
		// script run in its web view.
		assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("goPayAfter()"));
	}

	@Test
	public void lessonPaidWithTheResultAtWXPayEntryActivityUnlocksTheLesson() throws Exception {
		TestApp.startServer();
		installWeChat();
		ActivityController<WXEntryActivity> chooser = order(R.id.vip_item1, "/html/Course_details.html?id=3",
				"{\"index\":2,\"order_price\":39,\"lesson_id\":3,\"ad\":0}");
		submit(chooser.get());
		BackendServer.markPaid(BackendServer.lastOrderId());

		// Here the same answer goes to WXPayEntryActivity, started fresh with the intent from
		// weChatResult.
		WXPayEntryActivity result = Robolectric.buildActivity(WXPayEntryActivity.class, weChatResult(WXPayEntryActivity.class, 0)).setup().get();
		TestApp.idleUntil(() -> Integer.valueOf(1).equals(lesson(3).getAsInteger("ordered")));
		assertEquals(Integer.valueOf(1), lesson(3).getAsInteger("ordered"));
		assertTrue(result.isFinishing());
	}

	private static ContentValues lesson(int id) {
		// Looks the lesson up by id among subject 1's videos; get() throws NoSuchElementException
		// if no such lesson is listed.
		return ExamSession.getInstance(1).getVideos(1).stream().filter(v -> v.getAsInteger("id") == id).findFirst().get();
	}

	@Test
	public void withoutWeChatNoOrderIsMadeAndTheChooserCloses() throws Exception {
		TestApp.startServer();
		WXEntryActivity chooser = order(R.id.vip_guide, "/html/A_full_refund_before.html", VIP_ORDER).get();
		chooser.findViewById(R.id.pay_submit).performClick();
		assertEquals("请安装微信客户端进行支付", ShadowToast.getTextOfLatestToast());
		assertEquals(0, BackendServer.lastOrderId());
		chooser.findViewById(R.id.close).performClick();
		assertTrue(chooser.isFinishing());
	}

	@Test
	public void aServerErrorIsToldOnTheChooser() throws Exception {
		TestApp.startServer();
		installWeChat();
		WXEntryActivity chooser = order(R.id.vip_guide, "/html/A_full_refund_before.html", VIP_ORDER).get();
		// Stopping the server after the chooser has opened makes the order request on submit fail.
		BackendServer.stop();
		chooser.findViewById(R.id.pay_submit).performClick();
		TestApp.idleUntil(() -> "服务器请求错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("服务器请求错误", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).peekNextStartedActivity());
	}

	@Test
	public void anUnpaidOrderGivesTheServersMessage() throws Exception {
		TestApp.startServer();
		installWeChat();
		// The order is never marked paid, so after WeChat reports success the server's unpaid
		// message is toasted and no VIP expiry is stored.
		submit(order(R.id.vip_guide, "/html/A_full_refund_before.html", VIP_ORDER).get());
		Robolectric.buildActivity(WXPayEntryActivity.class, weChatResult(WXPayEntryActivity.class, 0)).setup();
		TestApp.idleUntil(() -> "订单未支付".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("订单未支付", ShadowToast.getTextOfLatestToast());
		assertFalse(ExamSession.getUserData().containsKey("k1_expire"));
	}
}
