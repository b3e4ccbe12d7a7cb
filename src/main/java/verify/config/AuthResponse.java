/*
 * Holds the outcome of one carrier authorization attempt in public fields, filled by one of
 * several setters chosen per carrier and result shape. Two setters also report whether the stored
 * code counts as success: for mobile, code 103000 alone; for telecom, code 0 with operator "CT"
 * and a non-empty token. describe and toString render the state for logs, while toJsonObject emits
 * a subset tagged with an index for ordered reporting.
 */
package verify.config;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 授权操作结果响应对象
 * 用于判断各个运营商的操作结果及构造异常时的错误信息
 */
public class AuthResponse {
    public int resultCode = -1;
    public String authOperator;
    public String resultMsg;
    public String token;
    public String operator;
    public String traceId;
    public String authType;
    public String mobile;
    public String gwAuth;
    public long birth;
    public String supplier;  // 供应商标识

    /**
     * Only authOperator is set here, and every setter below overwrites it again.
     */
    public AuthResponse(String authOperator) {
        this.authOperator = authOperator;
    }

    public String describe() {
        // Example: authOperator "CM", resultCode 103000, resultMsg "ok" gives [CM,（103000)ok],
        // where the bracket after the comma is full-width.
        return "[" + authOperator + ",（" + resultCode + ")" + resultMsg + "]";
    }

    /**
     * 转换为JSONObject格式
     * @param index 操作顺序索引
     * @return JSONObject对象
     */
    public JSONObject toJsonObject(int index) {
        // org.json drops a key whose value is null, so unset string fields are left out of the
        // object.
        JSONObject jo = new JSONObject();
        try {
            jo.put("supplier", supplier);
            jo.put("index", index);
            jo.put("authOperator", authOperator);
            jo.put("resultCode", resultCode);
            jo.put("resultMsg", resultMsg);
            jo.put("operator", operator);
            // Only for authOperator "CM" is authType written, and its traceId too when resultCode
            // is not 103000.
            if ("CM".equals(authOperator)) {
                jo.put("authType", authType);
                if(resultCode != 103000){
                    jo.put("traceId", traceId);
                }
            }
            // Any operator's non-empty traceId is written here; for "CM" this can write the same
            // key again with the same value.
            if (!TextUtils.isEmpty(traceId)) {
                jo.put("traceId", traceId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }

    /**
     * 设置移动运营商授权结果
     */
    public void setCmResult(int resultCode, String token, String operator, String resultMsg, String authType) {
        this.authOperator = "CM";
        this.resultCode = resultCode;
        this.token = token;
        this.operator = operator;
        this.resultMsg = resultMsg;
        this.authType = authType;
    }

    /**
     * 设置运营商授权结果
     * @param operatorCode 运营商编码 CM/CT/CU
     */
    public void setOperatorResult(String operatorCode, int resultCode, String resultMsg, String authType) {
        // Both authOperator and operator take the code, while token, mobile and traceId keep
        // whatever they held.
        this.authOperator = operatorCode;
        this.operator = operatorCode;
        this.resultCode = resultCode;
        this.resultMsg = resultMsg;
        this.authType = authType;
    }

    /**
     * 设置完整的授权结果（包括token、mobile等）
     * @param operatorCode 运营商编码
     */
    public void setFullResult(String operatorCode, int resultCode, String resultMsg, String token, String mobile, String traceId) {
        // operator and authType are left untouched, so they keep values from earlier setters.
        this.authOperator = operatorCode;
        this.resultCode = resultCode;
        this.resultMsg = resultMsg;
        this.token = token;
        this.mobile = mobile;
        this.traceId = traceId;
    }

    /**
     * 设置移动运营商授权结果
     * @param resultCode 结果码
     * @param resultMsg 结果描述
     * @param mobile 手机号
     */
    public boolean setCmResultChecked(int resultCode, String resultMsg, String mobile) {
        this.authOperator = "CM";
        this.resultCode = resultCode;
        this.resultMsg = resultMsg;
        this.mobile = mobile;
        // Only 103000 counts as success; the fields are stored either way.
        return resultCode == 103000;
    }

    /**
     * 设置授权结果，并验证是否为电信运营商的成功结果
     * @param resultCode 结果码
     * @param resultMsg 结果描述
     * @param token token值
     * @param mobile 手机号
     * @param operator 运营商类型
     * @param gwAuth 授权码
     */
    public boolean setCtResultChecked(String operatorCode, int resultCode, String resultMsg, String token,
                                      String mobile, String operator, String gwAuth) {
        this.authOperator = operatorCode;
        this.resultCode = resultCode;
        this.resultMsg = resultMsg;
        this.token = token;
        this.mobile = mobile;
        this.operator = operator;
        this.gwAuth = gwAuth;
        // An empty operator falls back to operatorCode for the stored field only.
        if (TextUtils.isEmpty(operator)) {
            this.operator = operatorCode;
        }
        // The check reads the operator argument, not the field, so an empty argument returns false
        // even when operatorCode is "CT". Example: code 0, operator "CT", token "abc" gives true;
        // the same with token "" gives false.
        return resultCode == 0
                && "CT".equals(operator)
                && !TextUtils.isEmpty(token);
    }

    /**
     * 设置授权结果
     */
    public void setResultWithTrace(String operatorCode, int resultCode, String resultMsg, String token, String traceId) {
        // Sets the same fields as setTokenResult; operator, mobile and authType are not touched.
        this.authOperator = operatorCode;
        this.resultCode = resultCode;
        this.resultMsg = resultMsg;
        this.token = token;
        this.traceId = traceId;
    }

    /**
     * 设置授权结果
     */
    public void setResultWithMobile(String operatorCode, int resultCode, String resultMsg, String token, String mobile, String traceId) {
        this.authOperator = operatorCode;
        this.resultCode = resultCode;
        this.resultMsg = resultMsg;
        this.token = token;
        this.mobile = mobile;
        this.traceId = traceId;
    }

    /**
     * 设置授权结果
     */
    public void setTokenResult(String operatorCode, int resultCode, String resultMsg, String token, String traceId) {
        this.authOperator = operatorCode;
        this.resultCode = resultCode;
        this.resultMsg = resultMsg;
        this.token = token;
        this.traceId = traceId;
    }

    @Override
    public String toString() {
        // Includes every field except supplier, while toJsonObject omits token, mobile, gwAuth and
        // birth.
        return "AuthResponse{" +
                "authOperator='" + authOperator + '\'' +
                ", resultCode=" + resultCode +
                ", resultMsg='" + resultMsg + '\'' +
                ", token='" + token + '\'' +
                ", operator='" + operator + '\'' +
                ", traceId='" + traceId + '\'' +
                ", authType='" + authType + '\'' +
                ", mobile='" + mobile + '\'' +
                ", gwAuth='" + gwAuth + '\'' +
                ", birth=" + birth +
                '}';
    }
}
