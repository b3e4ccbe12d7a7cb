package com.lib.base.exception;

/**
 * A failed request: a code (see app.crash.CrashHandler.toResultException) and a message.
 */
public class ResultException extends Exception {

	/**
	 * Set once; HttpManager uses 1003 for a non-2xx HTTP status.
	 */
	private final int code;

	public ResultException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
