package pay.wechat;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import app.login.ExamSession;

import app.update.VipSyncTask;

import http.HttpManager;

import com.lib.base.exception.ResultException;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.telteria.exam.thread.ThreadManager;
import com.telteria.exam.wxapi.WXEntryActivity;

import http.StringBody;

import callback.HttpCallbackDefaults;
import callback.HttpCallback;

import storage.DeviceInfo;

import java.util.List;

import org.json.JSONObject;

import config.AppConfig;

public class PayManager {
    private static PayManager instance = new PayManager();
    private IWXAPI api;
    private Activity activity;

    private Double price;

    private String description;
    private String orderNo;//订单号
    private Integer orderId;//订单id，用于再次向服务器查询订单状态
    private Integer lessonsId;
    private Integer adId;
    private Integer type = 2;

    public static PayManager getInstance() {
        return instance;
    }

    public PayManager() {
        this.lessonsId = 0;
        this.orderId = 0;
        this.price = 0.00;
        this.adId = 0;
        this.orderNo = "";
        this.description = "";
    }

    private void startWeChatPay(String signParam) {
        if (isWeChatNotInstalled()) {
            Toast.makeText(this.activity, "请安装微信客户端进行支付", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject jo = new JSONObject(signParam);
            PayReq req = new PayReq();
            req.appId = "YOUR_WECHAT_APP_ID";
            req.partnerId = ExamSession.optJsonValue(jo, "partnerid", "");
            req.prepayId = ExamSession.optJsonValue(jo, "prepayid", "");
            req.packageValue = ExamSession.optJsonValue(jo, "package", "");
            req.nonceStr = ExamSession.optJsonValue(jo, "noncestr", "");
            req.timeStamp = ExamSession.optJsonValue(jo, "timestamp", "");
            req.sign = ExamSession.optJsonValue(jo, "sign", "");
            api.sendReq(req);
        } catch (Exception e) {
            Toast.makeText(this.activity, "返回签名串异常：" + signParam, Toast.LENGTH_SHORT).show();
        }

    }

    public String getDescription() {
        return description;
    }

    public Double getPrice() {
        return price;
    }

    public void init(int type, Double price, int lessonsId, int adId, Activity activity) {
        this.activity = activity;
        this.api = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID");
        this.api.registerApp("YOUR_WECHAT_APP_ID");
        this.type = type;
        this.price = price;
        this.lessonsId = lessonsId;
        this.adId = adId;
    }

    // 1: an order is being paid, so the pay chooser opens for it
    public void setPayStatus(int status) {
        if (status == 1) {
            activity.startActivity(new Intent(activity, WXEntryActivity.class));
        }
    }

    public boolean isWeChatNotInstalled() {
        if (this.api != null && this.api.isWXAppInstalled()) {
            return false;
        }
        try {
            PackageManager manager = activity.getPackageManager();
            List<PackageInfo> packageInfos = manager.getInstalledPackages(0);
            if (packageInfos != null) {
                for (int i = 0; i < packageInfos.size(); i++) {
                    String packageName = packageInfos.get(i).packageName;
                    if (packageName.equals("com.tencent.mm")) {//微信的包名。
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }


    public void checkOrderStatus() {
        try {
            JSONObject json = new JSONObject();
            json.put("id", orderId);
            json.put("orderNo", orderNo);
            json.put("appId", "com.telteria.exam".substring(9));
            json.put("chanelId", DeviceInfo.getChannelId());
            json.put("ver", "1.3.2");
            HttpManager client = HttpManager.Companion.getInstance();
            client.post(AppConfig.QUERY_ORDER_URL, new StringBody("application/json", json.toString()), null,
                    new HttpCallback<JSONObject>() {

                        @Override
                        public void onError(ResultException e) {
                            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onSuccess(JSONObject result) {
                            int status = ExamSession.optJsonValue(result, "status", 0);
                            if (200 == status) {
                                ThreadManager.execute(new VipSyncTask());
                            } else {
                                Toast.makeText(activity, ExamSession.optJsonValue(result, "message", ""), Toast.LENGTH_SHORT).show();
                            }
                        }
                        @Override
                        public void onStart() {
                            HttpCallbackDefaults.onStart(this);
                        }
                        @Override
                        public void onComplete() {
                            HttpCallbackDefaults.onComplete(this);
                        }
                    });
        } catch (Exception e) {

        }
    }

    public void requestPayment(int platform) {
        try {
            if (isWeChatNotInstalled()) {
                Toast.makeText(activity, "请安装微信客户端进行支付", Toast.LENGTH_SHORT).show();
                return;
            }
            JSONObject json = new JSONObject();
            json.put("type", type);
            json.put("payType", platform);
            json.put("price", price);
            json.put("lessonsId", lessonsId);
            json.put("ad", adId);
            json.put("appId", "com.telteria.exam".substring(9));
            json.put("chanelId", DeviceInfo.getChannelId());
            json.put("ver", "1.3.2");
            HttpManager client = HttpManager.Companion.getInstance();
            client.post(AppConfig.CREATE_ORDER_URL, new StringBody("application/json", json.toString()), null, new HttpCallback<JSONObject>() {
                        @Override
                        public void onError(ResultException e) {
                            Toast.makeText(activity, "服务器请求错误", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onSuccess(JSONObject result) {
                            int status = ExamSession.optJsonValue(result, "status", 0);
                            if (status == 200) {
                                JSONObject data = ExamSession.optJsonValue(result, "data", null);
                                if (data != null) {
                                    String signParam = ExamSession.optJsonValue(data, "signParam", "");
                                    JSONObject order = ExamSession.optJsonValue(data, "order", null);
                                    if (null != order) {
                                        orderId = ExamSession.optJsonValue(order, "id", 0);
                                        orderNo = ExamSession.optJsonValue(order, "orderNo", "");
                                    }
                                    description = ExamSession.optJsonValue(data, "description", "");
                                    startWeChatPay(signParam);
                                }
                            } else {
                                Toast.makeText(activity, "返回错误" + (result != null ? result.toString() : ""), Toast.LENGTH_SHORT).show();
                            }
                        }
                        @Override
                        public void onStart() {
                            HttpCallbackDefaults.onStart(this);
                        }
                        @Override
                        public void onComplete() {
                            HttpCallbackDefaults.onComplete(this);
                        }
                    });
        } catch (Exception e) {
            Log.e("PAY_GET", "异常：" + e.getMessage());
            Toast.makeText(activity, "异常：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

}
