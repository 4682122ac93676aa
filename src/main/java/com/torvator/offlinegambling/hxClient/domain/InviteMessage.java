/*
 * Holds one invitation as DemoDBManager stores and reads it; every field is a plain value with a
 * getter and setter and no checks.
 */
package com.torvator.offlinegambling.hxClient.domain;

/**
 * A stored invitation ("system message"). status: 1 or 4 pending, 3 or 5 agreed (5: by this user),
 * 2 or 6 refused. groupId is null for a friend invitation.
 */
public class InviteMessage {
	/**
	 * Row id set by DemoDBManager.saveMessage, -1 when the insert failed; newUpdateMessage finds
	 * the row by it.
	 */
	private int id;
	private String from;
	/**
	 * Stored as INTEGER and read back with getLong.
	 */
	private long time;
	private String reason;
	private int status;
	private String groupId;
	private String nickname;
	/**
	 * Passed to and from the database as text, unchanged.
	 */
	private String userhead;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getFromUser() {
		return from;
	}

	public void setFromUser(String from) {
		this.from = from;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getUserhead() {
		return userhead;
	}

	public void setUserhead(String userhead) {
		this.userhead = userhead;
	}
}
