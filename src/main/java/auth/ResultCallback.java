/*
 * Adapts the SDK's onEvent callback to onResult, always passing true as the success flag.
 */
package auth;

import org.json.JSONObject;

import cmsdk.SdkCallback;

public abstract class ResultCallback implements SdkCallback {
    @Override
    public void onEvent(int code, JSONObject jsonObject) {
        onResult(true, code, jsonObject);
    }

    public abstract void onResult(boolean successed, int code, JSONObject jsonObject);
}
