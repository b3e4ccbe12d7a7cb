/*
 * Shows a payment-method chooser in a transparent window and also receives WeChat SDK callbacks.
 * onCreate creates and registers the API, passes the launching intent to it so callbacks reach
 * onResp, fills price and title from the PayManager singleton, and routes four views to one click
 * listener. The listener keeps payType and swaps the radio highlights, and submit hands payType to
 * PayManager. onNewIntent reuses the api set in onCreate.
 */
package com.telteria.exam.wxapi;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.telteria.exam.R;
import com.telteria.exam.base.BaseActivity;

import pay.wechat.PayManager;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {
	
	/**
	 * Starts at 1, so submitting without tapping either option requests the first method.
	 */
	private Integer payType = 1;

    private IWXAPI api;
    
    @Override
    public void onResp(BaseResp resp) { 
    	// errCode 0 means the payment succeeded
    	if(resp.errCode == 0) {
    		PayManager.getInstance().checkOrderStatus();
            finish();
    	}
	}
      
    @Override
    public void onReq(BaseReq req) {
       
    }
      
    // 1 = WeChat Pay, 2 = Alipay
    private View.OnClickListener clickListener = view->{
    	switch (view.getId()) {
    	case R.id.pay_we_check:
    		payType = 1;
    		this.findViewById(R.id.pay_we_check).setBackgroundResource(R.drawable.pay_radio_sel);
    		this.findViewById(R.id.pay_ali_check).setBackgroundResource(R.drawable.pay_radio);
    		break;
    	case R.id.pay_ali_check:
    		payType = 2;
    		this.findViewById(R.id.pay_ali_check).setBackgroundResource(R.drawable.pay_radio_sel);
    		this.findViewById(R.id.pay_we_check).setBackgroundResource(R.drawable.pay_radio);
    		break;
    	case R.id.pay_submit:
    		// Sends whichever payType the last radio tap set.
    		PayManager.getInstance().requestPayment(payType);
    		break;
    	case R.id.close:
    		finish();
    		break;
    	}
    };
      
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
       	super.onCreate(savedInstanceState);

    	setContentView(R.layout.activity_wxpay);

		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Together with the transparent window background, this lets the screen beneath show
		// through.
		getWindow().getDecorView().setBackground(null);

		Intent intent = getIntent();
    	
       	api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
       	api.registerApp("YOUR_WECHAT_APP_ID");
 
    	// Must come after api is created; any SDK response in the launching intent is dispatched
    	// to onResp or onReq.
    	api.handleIntent(intent, this);
    	
    	Double price = PayManager.getInstance().getPrice();
    	String title = PayManager.getInstance().getDescription();

    	TextView payButton = (TextView) findViewById(R.id.pay_submit);
		// Double concatenation shows 10 as "10.0".
		payButton.setText("确认支付 ¥"+price);

		TextView payTitle = (TextView) findViewById(R.id.pay_title);
    	payTitle.setText(title);

		TextView appNameText = (TextView) findViewById(R.id.pay_p1);
    	appNameText.setText("示例应用");
    	
    	this.findViewById(R.id.pay_we_check).setOnClickListener(clickListener);
		this.findViewById(R.id.pay_ali_check).setOnClickListener(clickListener);
		this.findViewById(R.id.pay_submit).setOnClickListener(clickListener);
		this.findViewById(R.id.close).setOnClickListener(clickListener);
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Later getIntent calls then return this newest intent.
		setIntent(intent);
		api.handleIntent(intent, this);
	} 
}
