// Stand-in for the Easemob chat SDK's VoiceMessageBody, written from the app's callers.
package com.easemob.chat;

import java.io.File;

public class VoiceMessageBody extends FileMessageBody {
	public static final Creator<VoiceMessageBody> CREATOR = creator(VoiceMessageBody.class);

	/** Seconds of sound. */
	private int length;

	public VoiceMessageBody(File file, int length) {
		super(file);
		this.length = length;
	}
}
