package verify.config;

import android.view.View;

import app.auth.CustomViewListener;

/**
 * 视图状态类
 */
public class ViewState {
    /** 是否已完成 */
    public boolean finished = false;
    /** 是否激活状态 */
    public boolean active;
    /** 视图对象 */
    public View view;
    /** UI配置监听器 */
    public CustomViewListener uiConfig;
}
