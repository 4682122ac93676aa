// Stand-in for the Easemob chat SDK's NormalFileMessageBody, written from the app's callers.
package com.easemob.chat;

import java.io.File;

public class NormalFileMessageBody extends FileMessageBody {
	public static final Creator<NormalFileMessageBody> CREATOR = creator(NormalFileMessageBody.class);

	public NormalFileMessageBody(File file) {
		super(file);
	}
}
