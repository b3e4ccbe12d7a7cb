package verify.config;

import android.view.View;

import app.auth.CustomViewListener;

/**
 * 视图状态类
 */
public class ViewState {
    /** 是否添加在导航栏 */
    public boolean inNavBar = false;
    /** 点击后是否关闭授权页 */
    public boolean finishOnClick;
    /** 视图对象 */
    public View view;
    /** 点击监听器 */
    public CustomViewListener listener;
}
