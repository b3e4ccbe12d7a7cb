package http;

/**
 * A request body: its content type and text.
 */
public class StringBody {

	private final String contentType;
	private final String content;

	public StringBody(String contentType, String content) {
		this.contentType = contentType;
		// Null content becomes empty, so a POST then sends a zero-length body.
		this.content = content == null ? "" : content;
	}

	public String getContentType() {
		return contentType;
	}

	public String getContent() {
		return content;
	}
}
