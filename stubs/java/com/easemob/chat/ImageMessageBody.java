// Stand-in for the Easemob chat SDK's ImageMessageBody, written from the app's callers.
package com.easemob.chat;

import java.io.File;

public class ImageMessageBody extends FileMessageBody {
	public static final Creator<ImageMessageBody> CREATOR = creator(ImageMessageBody.class);

	public ImageMessageBody(File file) {
		super(file);
	}
}
