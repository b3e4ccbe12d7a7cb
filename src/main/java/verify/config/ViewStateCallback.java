package verify.config;

/**
 * 视图状态回调接口
 */
public interface ViewStateCallback {
    /**
     * Called with the state of a custom view when that view is clicked.
     */
    void onCustomViewClicked(ViewState viewState);
}
