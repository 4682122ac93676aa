package com.torvator.offlinegambling.hxClient.model;

import com.easemob.chat.EMMessage;

import java.util.List;

/**
 * Operations on locally stored chat history, with each conversation keyed by the other party's
 * username.
 */
public interface IChatRecoder {

	/***
	 * 此方法用于获取聊天记录
	 * 
	 * @param username
	 *            登录用户名
	 * @param startMsgId
	 *            开始消息ID
	 * @param isGroup
	 *            是否为群聊
	 * @return
	 */
	List<EMMessage> getChatRecordMsg(String username, String startMsgId,boolean isGroup);

	/***
	 * 此方法用于获取未读消息数
	 * 
	 * @param username
	 *            登录用户名
	 */
	int getMsgUnRead(String username);

	/***
	 * 此方法用于清除未读消息
	 * 
	 * @param username
	 *            登录用户名
	 */
	void clearUnreadMsg(String username);

	/***
	 * 此方法用于获取消息记录数
	 * 
	 * @param username
	 *            登录用户名
	 */
	int getMsgAllCount(String username);

	/***
	 * 此方法用于清除(删除)聊天记录
	 * 
	 * @param username
	 *            登录用户名
	 */
	void clearChatRecoder(String username);

	/***
	 * 此方法用于清除(删除)聊天记录
	 * 
	 * @param username
	 *            登录用户名 记录的ID msg 记录内容;
	 */
	void deletChatRecoder(String username, int id, String msg);

	/**
	 * Removes every conversation, not just one user's.
	 */
	void deletAllChatRec();

}
