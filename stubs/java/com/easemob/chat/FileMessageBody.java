// Stand-in for the Easemob chat SDK's FileMessageBody, written from the app's callers: a file that
// travels with a message. Sending uploads the file at localUrl to the chat server, which answers
// remoteUrl and the secret that a download must present (header "share-secret"); a received body's
// localUrl is where EMChatManager.downloadFile is to put it. Parcelable, as it travels in Intents.
package com.easemob.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.io.File;
import java.lang.reflect.Array;

public abstract class FileMessageBody extends MessageBody implements Parcelable {
	String fileName;
	String localUrl;
	String remoteUrl;
	String secret;

	FileMessageBody(File file) {
		fileName = file.getName();
		localUrl = file.getPath();
	}

	public String getFileName() {
		return fileName;
	}

	public String getLocalUrl() {
		return localUrl;
	}

	public String getRemoteUrl() {
		return remoteUrl;
	}

	public String getSecret() {
		return secret;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(new Gson().toJson(this));
	}

	static <T extends FileMessageBody> Creator<T> creator(final Class<T> type) {
		return new Creator<T>() {
			@Override
			public T createFromParcel(Parcel source) {
				return new Gson().fromJson(source.readString(), type);
			}

			@SuppressWarnings("unchecked")
			@Override
			public T[] newArray(int size) {
				return (T[]) Array.newInstance(type, size);
			}
		};
	}
}
