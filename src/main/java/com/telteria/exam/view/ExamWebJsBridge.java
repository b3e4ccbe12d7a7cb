/*
 * Exposes Java methods to JavaScript running in an attached BrowserView, so pages can navigate the
 * app, read exam-session data as JSON, store preferences and start a payment. Pages call exec with
 * a numeric job id and a JSON parameter string; the id picks which ExamSession query runs, and the
 * answer comes back as a JSON string or an empty string. Navigation goes through go(tid,
 * groupType), which either starts the exam screen or closes open browsers and moves home or to
 * login. A static list collects browsers to cancel together, and a receiver registered on payment
 * calls back into the page once the subject has an expiry value. attachBrowser must run before any
 * method that touches mWebView.
 */
package com.telteria.exam.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.telteria.exam.activity.ExamActivity;
import com.telteria.exam.activity.MainActivity;
import com.telteria.exam.activity.SplashActivity;

import app.login.ExamSession;
import app.login.LoginHelper;
import storage.DeviceInfo;
import storage.Logger;

import pay.wechat.PayManager;

import util.MainThreadHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class ExamWebJsBridge implements BrowserCallback {
	
	/**
	 * Target ids for go; ids 0 through 15 go to the exam screen, 20 goes home and 21 to login.
	 */
	public static final int TID_DEF = 0;
	public static final int TID_450 = 1;
	public static final int TID_EXAM = 10;
	public static final int TID_PAPER1 = 11;
	public static final int TID_PAPER2 = 12;
	public static final int TID_PAPER3 = 13;
	public static final int TID_PAPER4 = 14;
	public static final int TID_PAPER5 = 15;
	public static final int TID_HOME = 20;
	public static final int TID_LOGIN = 21;
	
	
	/**
	 * Job ids for exec; 1 to 10 read data, 100 stores a login token and 200 starts a payment.
	 */
	public static final int JID_GET_LOGIN = 1;
	public static final int JID_GET_STAT = 2;

	public static final int JID_GET_EXAMSTAT = 3;
	public static final int JID_GET_TOPIC = 4;
	public static final int JID_GET_QIDS = 5;
	public static final int JID_GET_VIDEO = 6;
	public static final int JID_GET_HISTORY = 7;
	public static final int JID_GET_TOPICLIST = 8;
	public static final int JID_GET_APPINFO = 9;
	public static final int JID_GET_VIPTM = 10;
	public static final int JID_SET_LOGIN = 100;
	public static final int JID_PAY = 200;


	/**
	 * Subject used where a call takes no subject from its parameter JSON; it is public so
	 * MinePageView can update it when the subject changes.
	 */
	public int mSubject = 1;
	private BrowserView mWebView ;
	/**
	 * Group forwarded as the target id by goGroupType, reset by resumeExam and used by reSetTest.
	 */
	private int mgroup = 0;
	
	//用于全部取消WebView的等待队列
	static private  List<BrowserView> list = new ArrayList<BrowserView>();
	/**
	 * Keeps the receiver registered at most once, and makes close paths unregister it only when it
	 * was registered.
	 */
	private boolean brodcast_regged = false;

	/**
	 * Cancels every queued browser and then empties the list, so a later call does not cancel the
	 * same views again.
	 */
	static public void cancelView(){
		for(BrowserView view:list){
			view.cancel();
		}
		list.clear();
	}
	
	static public void clearList(){
		list.clear();
	}
	
	public void attachBrowser(BrowserView browser){
		mWebView = browser;
		
	}
	/**
	 * Registers on the attached browser's activity, so mWebView must be set; the first payment
	 * registers and closeWebView or close unregisters.
	 */
	private void initReceiver(){
		if(  !brodcast_regged){
			brodcast_regged = true;
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.renlalio.exam.vip_complete");
			this.mWebView.getActivity().registerReceiver(mReceiver,filter);
		}
	}
	public ExamWebJsBridge(int subject){
		mSubject = subject;
	}
	public ExamWebJsBridge(int subject ,int group){
		mSubject = subject;
		mgroup = group;
	}
	
	@JavascriptInterface
	public void go(int tid){
		go(tid,0);
	}
	
	@JavascriptInterface
	public boolean setConfig(String config){
		return	false;
	}

	/**
	 * JavaScript bridge calls arrive off the UI thread, so the back action is posted to the main
	 * thread.
	 */
	@JavascriptInterface
	public void goback() {
		
		MainThreadHelper.runOnMainThread(new Runnable() {
			
			@Override
			public void run() {
				mWebView.onBackPressed();
			}
		});
	}
	
	@JavascriptInterface
	public void goGroupType(int groupType){
		// Passes the stored group as the target id, so the group value picks the screen by the
		// same tid rules.
		go(mgroup,groupType);
	}
	
	@JavascriptInterface
	public void go(int tid, int groupType) {
		Activity activit = mWebView.getActivity();
		// The upper bound is exclusive: TID_EXAM + 6 = 16, so tid 15 opens an exam and tid 16
		// matches no branch and does nothing.
		if(tid >= 0  && ( tid <(TID_EXAM + 6))){//考试界面
			if( ExamActivity.startExam(activit,mSubject,tid, groupType)){
				return ;
			}
			// When startExam returns false, this browser is queued so that a later home or login
			// call cancels it.
			list.add(mWebView);
			return ;
		}
		//需要关闭所有webview
		if(tid == TID_HOME){
			// Home closes all queued browsers, relaunches MainActivity if it is the host or else
			// finishes the host, then cancels this browser.
			cancelView();
			if( activit instanceof MainActivity){
				activit.startActivity(new Intent(activit.getApplicationContext(),MainActivity.class));
			}else{
				activit.finish();
			}
			mWebView.cancel();
			
		}else if(tid == TID_LOGIN){
			cancelView();
			new LoginHelper(activit, null).startLogin();
		}
		return ;
	}


	
	@JavascriptInterface
	@SuppressLint("JavascriptInterface")
	public String exec(int jid,String param){
		// Read before the switch with defaults 1 and 0 when the keys are missing, so every case
		// can use them.
		int subject = ExamSession.getJsonValue(param, "subject", 1);
		int index = ExamSession.getJsonValue(param, "index", 0);
		switch(jid){
		case JID_PAY:
			//初始化通知
			initReceiver();
			double price;
			try {
				// The price goes through toString so that both a JSON number and a numeric string
				// parse; any failure is logged and the pay status is left unset.
				JSONObject json = new JSONObject(param);
				String amount = json.get("order_price").toString();
				price = Double.parseDouble(amount);
				PayManager.getInstance().init(index,price,
						ExamSession.getJsonValue(param, "lesson_id", 0),
						ExamSession.getJsonValue(param, "ad", 0),
						mWebView.getActivity());
				// Set only after init returns without throwing.
				PayManager.getInstance().setPayStatus(1);
				} catch (Exception e) {
					Logger.logDebug("js pay", e.getMessage());
				}
			break;
		case JID_SET_LOGIN:
			ExamSession.handleLoginToken(param, true);
			break;
		case JID_GET_LOGIN:
			ExamSession sess = ExamSession.getInstance(subject);
			ContentValues user = sess.getUserData();
			return ExamSession.toJson(user);
		case JID_GET_STAT://用户答题记录
			sess = ExamSession.getInstance(subject);
			ContentValues stat = sess.getStats();
			return ExamSession.toJson(stat);
		case JID_GET_EXAMSTAT://考试结果
			sess = ExamSession.getInstance(subject);
			stat = sess.getSummary();
			return ExamSession.toJson(stat);
		case JID_GET_TOPIC://根据id获取题目内容
			sess = ExamSession.getInstance(subject);
			ContentValues topic = sess.getTopic(index);
			return ExamSession.toJson(topic);
		case JID_GET_QIDS:
			sess = ExamSession.getInstance(subject);
			return sess.getIndexes().toString();
		case JID_GET_VIDEO:
			sess = ExamSession.getInstance(subject);
			List<ContentValues> videos = sess.getVideos(index);
			return ExamSession.listToJson(videos);
		case JID_GET_HISTORY:
			// Takes the bridge's own subject, not the one from the parameter JSON.
			sess = ExamSession.getInstance(mSubject);
			List<ContentValues> histoy = sess.getHistory();
			return ExamSession.listToJson(histoy);
			
		case JID_GET_TOPICLIST:
			sess = ExamSession.getInstance(subject);
			histoy = sess.getTopics();
			// Holds the number of topics, not the number of pages.
			int pageTotal = histoy.size() ;
			int perNum = 10;
			ContentValues val = new ContentValues();
			val.put("total", pageTotal);
			val.put("perpage", perNum);
			val.put("index", index);//index为页号，从0开始
			// 最后一页可能不足一页
			List<ContentValues> page = histoy.subList(Math.min(perNum * index, pageTotal), Math.min(perNum * index + perNum, pageTotal));
			val.put("data", ExamSession.listToJson(page));
			return ExamSession.toJson(val);
		case JID_GET_APPINFO:
			val = new ContentValues();
			val.put("app_name", "语灵驾考");
			val.put("app_id", "com.telteria.exam");
			val.put("ver_code", 132);
			val.put("ver_name", "1.3.2");
			val.put("wxid", "exam_service_wx");
			val.put("cid", DeviceInfo.getCid());
			
			return ExamSession.toJson(val);
		case JID_GET_VIPTM:
			//这个科目是否为vip
			ContentValues vipta = ExamSession.getUserData();
			// Key is built as "k" + subject + "_expire", e.g. "k1_expire"; any value that is not a
			// String yields an empty string.
			Object vips = vipta.get("k" + mSubject + "_expire" );
			if(vips == null || !(vips instanceof String)){
				return "";
			}
			return (String)ExamSession.getUserData().get("k" + mSubject + "_expire");
		default:
			return "";
		}
		// Reached only by the pay and set-login cases, which break out of the switch.
		return "";
	}
	
	
	@JavascriptInterface
	public int get_Group(){
		return mgroup;
	}
	@JavascriptInterface
	public int get_subject(){
		return mSubject;
	}

	@JavascriptInterface
	public void goHtml(String url){
		MainThreadHelper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				mWebView.show(url, BrowserView.VIEW_STYLE.BS_FULLSCREEN, 0, 0);
			}
		});
	}

	/**
	 * Looks up the expiry for ExamSession's current subject rather than mSubject, and only when it
	 * exists calls goPayAfter() in the page.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (TextUtils.equals(intent.getAction(),
					"com.renlalio.exam.vip_complete")) {
				ContentValues user = ExamSession.getUserData();
				Object vips = user.get("k" + ExamSession.getCurrentSubject() + "_expire" );
				if(vips != null){
				//刷新界面
					mWebView.getWebView().callJavascript("goPayAfter()", 0, "");
				}
			}
		}
	};

	@JavascriptInterface
	public String getData(String UID) {
		return null;
	}

	@JavascriptInterface
	public void setSpData(String name, String data) {
		// Null data is ignored, and the value "200" in any letter case is not stored, so the key
		// keeps its earlier value.
		if(data != null){
			if(data.compareToIgnoreCase("200") == 0){
				return;
			}
			SplashActivity.prefs.edit().putString(name, data).apply();
		}
	}

	@JavascriptInterface
	public String getSpData(String name) {
		// A missing key returns an empty string.
		return SplashActivity.prefs.getString(name, "");
	}

	@JavascriptInterface
	public void closeWebView() {
		mWebView.cancel();
		if(brodcast_regged){
			brodcast_regged = false;
			this.mWebView.getActivity().unregisterReceiver(mReceiver);
		}
	}

	@JavascriptInterface
	public void flip(int page) {
		Activity activit = mWebView.getActivity();
		// Page flips only when the host is ExamActivity; other hosts ignore the call.
		if( activit instanceof ExamActivity){
			((ExamActivity)activit).goToPage(page);
		}
	}

	@JavascriptInterface
	public boolean resumeExam(String param){

		ContentValues values = ExamSession.jsonToContentValues(param);
		// group_id defaults to 10 when absent, and later goGroupType and reSetTest use this stored
		// group.
		mgroup = ExamSession.getValueOrDefault(values,"group_id", 10);
		ExamSession session = ExamSession.getInstance(mSubject);
		return session.resumeExam(values);
	}
	@JavascriptInterface
	public boolean addfav(int id){
		ExamSession session = ExamSession.getInstance(mSubject);
		// The toggled state goes both to ExamActivity on the main thread and back to the page as
		// the return value.
		final boolean fav = session.toggleFavorite(id);
		Activity activit = mWebView.getActivity();
		if( activit instanceof ExamActivity){
			final Activity activity = activit;
			MainThreadHelper.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					((ExamActivity)activity).updateFavorite(fav);
				}
			});;
		}
		return fav;
	}
	@JavascriptInterface
	public boolean reSetTest(){
		ExamSession session = ExamSession.getInstance(mSubject);
		return session.resetProgress(mgroup);
	}

	//弹窗或dialog，供网页使用
	@JavascriptInterface
	public int confirm(String text){
		return 0;
	}
	@JavascriptInterface
	public void close() {
		mWebView.cancel();
		if(brodcast_regged){
			brodcast_regged = false;
			this.mWebView.getActivity().unregisterReceiver(mReceiver);
		}
	}
}
