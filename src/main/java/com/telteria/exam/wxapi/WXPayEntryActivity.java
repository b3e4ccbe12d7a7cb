/*
 * Shows a payment sheet with the price and description read from PayManager, lets the user pick
 * payment type 1 or 2, and sends the choice to PayManager on submit. The same activity receives
 * WeChat SDK callbacks. Each incoming intent, from onCreate or onNewIntent, goes to
 * api.handleIntent, which reports back through onReq or onResp. A successful response starts an
 * order status check and closes the sheet.
 */
package com.telteria.exam.wxapi;

import android.app.Activity;
import android.content.Intent;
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
import com.telteria.exam.view.BrowserView;
import com.telteria.exam.view.ExamWebJsBridge;

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    /**
     * Created in onCreate and reused by onNewIntent, so onCreate must have run before any new
     * intent arrives.
     */
    private IWXAPI api;
    private BrowserView browserView;
    private ExamWebJsBridge browserClient;


    private boolean ready = false;
    // 1 = WeChat Pay, 2 = Alipay
    private Integer payType = 1;
    private int counter = 0;

    /**
     * One listener serves all four views and dispatches on view id. The two radio cases change
     * payType and swap the selected background together, so the highlight always matches what
     * submit sends.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.close: {
                    onBackPressed();
                    break;
                }
                case R.id.pay_submit: {
                    // Sends whichever type was tapped last, or 1 if the user tapped neither.
                    PayManager.getInstance().requestPayment(payType);
                    break;
                }
                case R.id.pay_we_check: {
                    payType = 1;
                    findViewById(R.id.pay_we_check).setBackgroundResource(R.drawable.pay_radio_sel);
                    findViewById(R.id.pay_ali_check).setBackgroundResource(R.drawable.pay_radio);
                    break;
                }
                case R.id.pay_ali_check: {
                    payType = 2;
                    findViewById(R.id.pay_ali_check).setBackgroundResource(R.drawable.pay_radio_sel);
                    findViewById(R.id.pay_we_check).setBackgroundResource(R.drawable.pay_radio);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxpay);
        // Clears both the window and decor view backgrounds, so only the layout's own views are
        // painted.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        getWindow().getDecorView().setBackground(null);
        Intent intent = getIntent();
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        // Passes this activity as the handler, so any SDK message in the launching intent reaches
        // onReq or onResp.
        api.handleIntent(intent, this);
        Double payPrice = PayManager.getInstance().getPrice();
        String teachingName = PayManager.getInstance().getDescription();
        ((TextView) findViewById(R.id.pay_submit)).setText("确认支付 ¥" + payPrice);
        ((TextView) findViewById(R.id.pay_title)).setText(teachingName);
        ((TextView) findViewById(R.id.pay_p1)).setText("示例应用");
        findViewById(R.id.pay_we_check).setOnClickListener(clickListener);
        findViewById(R.id.pay_ali_check).setOnClickListener(clickListener);
        findViewById(R.id.pay_submit).setOnClickListener(clickListener);
        findViewById(R.id.close).setOnClickListener(clickListener);
        browserClient = new ExamWebJsBridge(0);
        browserView = new BrowserView(this, browserClient);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later getIntent calls return the newest one, not the
        // launching one.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Only ERR_OK is acted on. Any other code leaves the sheet open, so the user can submit
        // again or close it.
        if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
            PayManager.getInstance().checkOrderStatus();
            finish();
        }
    }


    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
    }
}
