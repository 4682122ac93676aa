// Stand-in for the Easemob chat SDK's EMError, written from the app's chat helper: the codes that
// EMCallBack.onError and EMConnectionListener.onDisconnected give. The replacement server answers
// with HTTP statuses, which are passed on as they are.
package com.easemob;

public class EMError {
	/** The server could not be reached. */
	public static final int CONNECTION_CLOSED = -1;
	/** The password does not match the account, or no user is logged in. */
	public static final int NOT_LOGGED_IN = 401;
	/** The server holds no such account (any more). */
	public static final int USER_REMOVED = 404;
	/** The account logged in again elsewhere. */
	public static final int CONNECTION_CONFLICT = 409;
}
