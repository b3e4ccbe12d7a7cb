package verify.config;

/**
 * 视图状态回调接口
 */
public interface ViewStateCallback {
    /**
     * Called with the state once it is ready.
     */
    void onStateReady(ViewState viewState);
}
