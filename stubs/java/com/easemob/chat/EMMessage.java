// Stand-in for the Easemob chat SDK's EMMessage, written from the app's callers: one chat message.
// It travels to and from the chat server as JSON: msgId, from, to, chatType, type, msgTime, body
// (the fields of its MessageBody class) and attributes.
package com.easemob.chat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class EMMessage {

	public enum Type {
		TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE
	}

	public enum ChatType {
		Chat, GroupChat, ChatRoom
	}

	public enum Direct {
		SEND, RECEIVE
	}

	public enum Status {
		SUCCESS, FAIL, INPROGRESS, CREATE
	}

	private static final Gson GSON = new Gson();

	String msgId;
	String from;
	String to;
	ChatType chatType = ChatType.Chat;
	Type type;
	long msgTime;
	MessageBody body;
	Map<String, JsonPrimitive> attributes = new HashMap<String, JsonPrimitive>();
	public Direct direct;
	public Status status;

	/** A message from the logged-in user, to be given a receiver and a body. */
	public static EMMessage createSendMessage(Type type) {
		EMMessage message = new EMMessage();
		message.msgId = UUID.randomUUID().toString();
		message.from = EMChatManager.getInstance().getCurrentUser();
		message.type = type;
		message.msgTime = System.currentTimeMillis();
		message.direct = Direct.SEND;
		message.status = Status.CREATE;
		return message;
	}

	public void setChatType(ChatType chatType) {
		this.chatType = chatType;
	}

	public ChatType getChatType() {
		return chatType;
	}

	public void addBody(MessageBody body) {
		this.body = body;
	}

	public MessageBody getBody() {
		return body;
	}

	/** The receiver: a user name, or the group id of a group message. */
	public void setReceipt(String to) {
		this.to = to;
	}

	public String getMsgId() {
		return msgId;
	}

	public long getMsgTime() {
		return msgTime;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public Type getType() {
		return type;
	}

	public boolean getBooleanAttribute(String key, boolean defaultValue) {
		JsonPrimitive value = attributes.get(key);
		return value != null && value.isBoolean() ? value.getAsBoolean() : defaultValue;
	}

	JsonObject toJson() {
		JsonObject json = GSON.toJsonTree(this).getAsJsonObject();
		json.remove("direct");
		json.remove("status");
		return json;
	}

	/** A message from the chat server, as the user `me` holds it; a received file is to be kept in fileDir. */
	static EMMessage fromJson(JsonObject json, String me, File fileDir) {
		JsonObject bodyJson = json.getAsJsonObject("body");
		json.remove("body");
		EMMessage message = GSON.fromJson(json, EMMessage.class);
		message.body = GSON.fromJson(bodyJson, bodyClass(message.type));
		message.direct = me.equals(message.from) ? Direct.SEND : Direct.RECEIVE;
		message.status = Status.SUCCESS;
		if (message.body instanceof FileMessageBody) {
			FileMessageBody file = (FileMessageBody) message.body;
			file.localUrl = new File(new File(fileDir, message.msgId), file.fileName).getPath();
		}
		return message;
	}

	private static Class<? extends MessageBody> bodyClass(Type type) {
		switch (type) {
			case TXT:
				return TextMessageBody.class;
			case IMAGE:
				return ImageMessageBody.class;
			case VOICE:
				return VoiceMessageBody.class;
			case LOCATION:
				return LocationMessageBody.class;
			default:
				return NormalFileMessageBody.class;
		}
	}
}
