// Stand-in for the Easemob chat SDK's EaseMobException, written from the app's callers: a chat call
// that the server refused or could not be reached for; getErrorCode() is an EMError code.
package com.easemob.exceptions;

public class EaseMobException extends Exception {
	private final int errorCode;

	public EaseMobException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
