/*
 * Drives the "mine" page: it binds profile, membership and statistics views from the layout, fills
 * them from ExamSession, and sends clicks to subject switching, login or full-screen HTML pages in
 * its own BrowserView. The constructor wires listeners and creates a bridge with the current
 * subject, then calls refreshSubject, which calls refreshUserInfo, which calls refreshStats, so
 * one call refreshes everything. A receiver on the host activity reruns these refreshes after
 * login, payment or a subject switch. A token shorter than 16 characters counts as logged out
 * everywhere.
 */
package com.telteria.exam.view;

import static com.telteria.exam.view.BrowserView.VIEW_STYLE.BS_FULLSCREEN;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteria.exam.R;
import com.telteria.exam.common.ui.CircleBtn;

import java.util.List;

import app.login.ExamSession;
import app.login.LoginHelper;
import assets.AssetDrawables;

public class MinePageView implements View.OnClickListener{
	private View rootView;
	private Activity activity;
	private ImageView avatar;
	private TextView nameText;
	private TextView descText;
	private TextView vipTypeText;
	private TextView vipInfoText;
	private TextView infoBtn;
	private TextView answeredText;
	private TextView accuracyText;
	private TextView scoreText;
	private TextView examCountText;
	private CircleBtn examBtn1;
	private CircleBtn examBtn4;
	private CircleBtn vipGuideBtn;
	private BrowserView browser;
	private ExamWebJsBridge jsBridge;
	/**
	 * Maps each broadcast action to the refresh it needs; only the four actions in
	 * registerReceivers reach it.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context contex,Intent intent){
	        String action = intent.getAction();	        
			if (TextUtils.equals(action, "com.renlalio.exam.main_complete")) {
				// Unregisters itself, so after this action no later login, payment or subject
				// broadcast refreshes the page.
				activity.unregisterReceiver(receiver);
			}else if( TextUtils.equals(intent.getAction(),"com.renlalio.exam.auth_complete")){
				//登录界面返回
				refreshUserInfo();
			}else if(TextUtils.equals(intent.getAction(),"com.renlalio.exam.vip_complete")){
				refreshUserInfo();
			}else if(TextUtils.equals(action, "com.renlalio.exam.switch_subject")){
				refreshSubject();
			}
        }
		
	};
	private void registerReceivers(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.renlalio.exam.main_complete");
		filter.addAction("com.renlalio.exam.auth_complete");
		filter.addAction("com.renlalio.exam.switch_subject");
		filter.addAction("com.renlalio.exam.vip_complete");
		activity.registerReceiver(receiver, filter);
	}
	public MinePageView(View view,Activity activity) {
		this.activity = activity;
		this.rootView = view; 
		view.setTag("my");
		initViews();
	}

	private void initViews() {
		avatar = (ImageView) rootView.findViewById(R.id.u_photo);
		nameText = (TextView) rootView.findViewById(R.id.u_name);
		descText = (TextView) rootView.findViewById(R.id.u_desc);
		vipTypeText = (TextView)rootView.findViewById(R.id.u_vip_type);
		vipInfoText = (TextView) rootView.findViewById(R.id.u_vipinfo);
		infoBtn = (TextView) rootView.findViewById(R.id.u_info_btn);
		answeredText = (TextView) rootView.findViewById(R.id.textView3);
		accuracyText = (TextView) rootView.findViewById(R.id.textView5);
		scoreText = (TextView) rootView.findViewById(R.id.textView6);
		examCountText = (TextView) rootView.findViewById(R.id.textView8);
		
		examBtn1 = (CircleBtn) rootView.findViewById(R.id.btn_exam_1);
		examBtn4 = (CircleBtn) rootView.findViewById(R.id.btn_exam_4);
		vipGuideBtn = (CircleBtn) rootView.findViewById(R.id.vip_guide);
		
		avatar.setBackground(AssetDrawables.loadDrawable("img/my_head.png"));
		rootView.findViewById(R.id.rl_my_top).setBackground(AssetDrawables.loadDrawable("img/my_bg.png"));
		
		rootView.findViewById(R.id.btn_guanyu).setOnClickListener(this);
		rootView.findViewById(R.id.btn_feedback).setOnClickListener(this);
		rootView.findViewById(R.id.btn_myInfo).setOnClickListener(this);
		rootView.findViewById(R.id.u_name).setOnClickListener(this);
		rootView.findViewById(R.id.vip_item1).setOnClickListener(this);
		rootView.findViewById(R.id.vip_item2).setOnClickListener(this);
		rootView.findViewById(R.id.vip_item3).setOnClickListener(this);
		examBtn1.setOnClickListener(this);
		examBtn4.setOnClickListener(this);
		vipGuideBtn.setOnClickListener(this);
		infoBtn.setOnClickListener(this);
		
		// The bridge starts with the subject current at construction; refreshSubject keeps its
		// mSubject in step afterwards.
		jsBridge = new ExamWebJsBridge(ExamSession.getCurrentSubject());
		browser = new BrowserView(this.rootView.getContext(), jsBridge);
		// Fills the page once directly, before the receiver is registered, so the first display
		// does not wait for a broadcast.
		refreshSubject();
		registerReceivers();
	}
	
	public void refreshStats (){
		// chineseNumbers is indexed by subject minus one, so the subject must be 1-based and
		// within the array.
		String subject = "科" + ExamSession.chineseNumbers[ExamSession.getCurrentSubject() - 1];
		ContentValues stats = ExamSession.getInstance(ExamSession.getCurrentSubject()).getStats();
		int succCount = ExamSession.getValueOrDefault(stats, "succ_num", 0);
		int failCount = ExamSession.getValueOrDefault(stats, "fail_num", 0);
		int total =  succCount + failCount;
		// Integer percentage, truncated, and 0 with no answers; 7 right and 2 wrong gives 700 / 9
		// = 77.
		int accuracy = total < 1 ? 0 : (succCount* 100 / total);
		descText.setText(subject + "答题正确率" + accuracy + "%");
		;
		String text = "正确率"+ accuracy + "%";
		// The colour span starts after "率" and covers the number and "%"; for "正确率77%" that is
		// characters 3 to 6.
		int indexFrom = text.indexOf("率") + 1;
		int indexTo = text.length();
		SpannableString spanStr2 = new SpannableString(text);
		ForegroundColorSpan one = new ForegroundColorSpan(Color.parseColor("#FF3875F6"));
		spanStr2.setSpan(one, indexFrom, indexTo,
				Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		accuracyText.setText(spanStr2);
		
		List<ContentValues> history = ExamSession.getInstance(ExamSession.getCurrentSubject()).getHistory();
		int totalExam = history.size();
		int averScore = 0;
		// Integer mean of exam_result, with a missing result counted as 0; scores 90, 85 and 70
		// give 245 / 3 = 81, and no exams leaves 0.
		if(totalExam  != 0){
			for(ContentValues val:history){
				averScore += ExamSession.getValueOrDefault(val, "exam_result", 0);
			}
			averScore /= totalExam;
		}
		String text2 = "累计考试" + totalExam + "次";
		// Same span rule; for "累计考试3次" the span covers characters 4 to 6, the count and "次".
		indexFrom = text2.indexOf("试") + 1;
		indexTo = text2.length();
		SpannableString spanStr3 = new SpannableString(text2);
		spanStr3.setSpan(one, indexFrom, indexTo,
				Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		examCountText.setText(spanStr3);
		
		answeredText.setText(String.valueOf(total));
		scoreText.setText(String.valueOf(averScore));
	}
	
	public View getView(){
		return rootView;
	}
	public void refreshUserInfo(){
		ContentValues uc = ExamSession.getUserData();
		String token = ExamSession.getValueOrDefault(uc, "token", "");
		String subject = "科" + ExamSession.chineseNumbers[ExamSession.getCurrentSubject()-1];
		vipTypeText.setText(subject + "会员");
		vipGuideBtn.setText( subject + "速成");
		// Subject 4 gets its own header background; every other subject uses the default.
		if (ExamSession.getCurrentSubject() == 4) {
			rootView.findViewById(R.id.rl_my_top).setBackground(AssetDrawables.loadDrawable("img/my_bg4.png"));
		} else {
			rootView.findViewById(R.id.rl_my_top).setBackground(AssetDrawables.loadDrawable("img/my_bg.png"));
		}
		// A missing token becomes "" and so also counts as logged out, which shows the login
		// prompt and the purchase images.
		if(token.length() < 16){
			nameText.setText("马上登录");
			descText.setText("登录获取更多学车信息");
			vipInfoText.setBackground(AssetDrawables.loadDrawable("img/my_qy.png"));
			infoBtn.setBackground(AssetDrawables.loadDrawable("img/my_btn_kt.png"));
			vipInfoText.setText("");
			infoBtn.setText("");
		}else{
			String nick = ExamSession.getValueOrDefault(uc, "nick", "");//昵称
			// Keeps only the last four characters of the nickname; "abcdef" becomes "cdef", and
			// shorter names stay whole.
			if(nick.length() >= 4){
				nick = nick.substring(nick.length()- 4,nick.length());
			}
			nameText.setText("学员" + nick);
			
			String timeStr= ExamSession.getValueOrDefault(uc,"k" + ExamSession.getCurrentSubject()+"_expire", "");
			// A non-empty expiry clears the purchase images and shows the expiry text; an empty or
			// missing expiry shows the images instead.
			if(timeStr.length() > 0){
				vipInfoText.setBackground(null);
				infoBtn.setBackground(null);
				vipInfoText.setText(timeStr + "到期");
				infoBtn.setText("查看>");
			}else{//没有开通vip
				vipInfoText.setBackground(AssetDrawables.loadDrawable("img/my_qy.png"));
				infoBtn.setBackground(AssetDrawables.loadDrawable("img/my_btn_kt.png"));
				vipInfoText.setText("");
				infoBtn.setText("");
			}
		}
		// Statistics are refreshed on every call, after the login state is drawn.
		refreshStats();
	}
	
	public void refreshSubject(){
		int subject = ExamSession.getCurrentSubject();
		// subjectIds[0] selects the first exam button and subjectIds[1] the second; any other
		// subject changes no selection.
		if(subject == ExamSession.subjectIds[0]){
			examBtn1.select();
		}else if(subject == ExamSession.subjectIds[1]){
			examBtn4.select();
		}
		// Syncs the bridge before refreshing, so pages opened later read the new subject.
		jsBridge.mSubject = subject;
		refreshUserInfo();
	}
	@Override
	public void onClick(View v) {
		// User data and token are read once per click and used by the cases that require login.
		ContentValues uc = ExamSession.getUserData();
		String token = ExamSession.getValueOrDefault(uc, "token", "");
        switch(v.getId()){
        case R.id.btn_exam_1:
        	// Only switches the session subject; this method does no refresh itself.
        	ExamSession.switchSubject(ExamSession.subjectIds[0]);
        	break;
        case R.id.btn_exam_4:
        	ExamSession.switchSubject(ExamSession.subjectIds[1]);
        	break;
        case R.id.btn_feedback:
        	browser.show("/html/feedback.html", BS_FULLSCREEN,0,0);
        	break;
        case R.id.btn_guanyu:
        	browser.show("/html/About_Us.html", BS_FULLSCREEN,0,0);
        	break;
        case R.id.btn_myInfo:
			if (token.length() < 16) {
				new LoginHelper(rootView.getContext(), null).startLogin();
			} else {
		       	browser.show("/html/myInfo.html", BS_FULLSCREEN,0,0);
			}
        	break;
		case R.id.u_info_btn:
		case R.id.vip_guide:
			// Only the presence of the expiry key decides the page; null means no purchase, and
			// any stored value counts as bought.
			Object expire = ExamSession.getUserData().get("k" + ExamSession.getCurrentSubject() +"_expire");
				if(expire == null){//未购买
					browser.show("/html/A_full_refund_before.html", BS_FULLSCREEN, 0, 0);
				}else{
					browser.show("/html/speedVIP.html", BS_FULLSCREEN, 0, 0);
				}
			break;
		case R.id.u_name:
			if (token.length() < 16) {
				new LoginHelper(rootView.getContext(), null).startLogin();
			}
			break;
		case R.id.vip_item1:
        	
        	Object expire2 = ExamSession.getUserData().get("k" + ExamSession.getCurrentSubject() +"_expire");
        	if(expire2 == null){//未购买
        		// The id is appended as a character: '3' for subject 1 and '6' for any other
        		// subject.
        		browser.show("/html/Course_details.html?id=" + (ExamSession.getCurrentSubject()==1?'3':'6'), BS_FULLSCREEN, 0, 0);
        	}else{
        		browser.show("/html/Course_details.html?id=" + (ExamSession.getCurrentSubject()==1?'3':'6'), BS_FULLSCREEN, 0, 0);
        	}
        	break;
        case R.id.vip_item2:
        	
        	Object expire3 = ExamSession.getUserData().get("k" + ExamSession.getCurrentSubject() +"_expire");
        	if(expire3 == null){//未购买
        		// Pages differ by whether the current subject has an expiry value.
        		browser.show("/html/subject4502.html", BS_FULLSCREEN, 0, 0);
        	}else{
        		browser.show("/html/subject450.html", BS_FULLSCREEN, 0, 0);
        	}
        	break;
        case R.id.vip_item3:
        	Object expire4 = ExamSession.getUserData().get("k" + ExamSession.getCurrentSubject() +"_expire");
        	if(expire4 == null){//未购买
        		browser.show("/html/papers_befor.html", BS_FULLSCREEN, 0, 0);
        	}else{
        		browser.show("/html/papers_after.html", BS_FULLSCREEN, 0, 0);
        	}
        	break;
        }
    }

}
