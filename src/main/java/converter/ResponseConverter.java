package converter;

/**
 * Turns a response body into what the callback takes; without one, http.HttpManager gives the
 * callback a JSONObject or the text, by the callback's type.
 */
public interface ResponseConverter<T> {
	/**
	 * A thrown exception reaches the callback's onError as a ResultException.
	 */
	T convert(String body) throws Exception;
}
