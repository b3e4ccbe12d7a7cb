package callback;

import com.lib.base.exception.ResultException;

/**
 * Receives one request of http.HttpManager on the main thread: onStart, then onSuccess with the
 * body as T (JSONObject or String) or onError, then onComplete (after onSuccess only).
 */
public interface HttpCallback<T> {

	void onSuccess(T data);

	default void onStart() {
		HttpCallbackDefaults.onStart(this);
	}

	default void onError(ResultException e) {
		HttpCallbackDefaults.onError(this, e);
	}

	/**
	 * Not called after onError, so work needed on both outcomes does not belong here.
	 */
	default void onComplete() {
		HttpCallbackDefaults.onComplete(this);
	}
}
