/*
 * Reads and clears chat history held by the Easemob SDK, one conversation at a time keyed by
 * username, and also deletes every conversation at once. getChatRecordMsg pages through stored
 * messages PAGESIZE at a time from a start message id, or returns all the messages the
 * conversation holds when no id is given. Its result is also kept in the messages field, which
 * each call overwrites.
 */
package com.torvator.offlinegambling.hxClient.model;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;

import java.util.List;

/**
 * 
 * @ClassName: ManaChatRec
 * @Description: TODO(对聊天记录的一些基本操作)
 *
 */
public class ManaChatRec  implements IChatRecoder{
	/**
	 * Each load from a start id asks for 20 messages.
	 */
	public static final int PAGESIZE = 20;
	private  List<EMMessage> messages=null;
	
	
	
	 /***
	  *  此方法用于获取消息记录
	  @param username 登录用户名
	        startMsgId 开始消息ID
	        isGroup  是否为群聊
	  */ 	
	@Override
	public List<EMMessage> getChatRecordMsg(String username, String startMsgId,
			boolean isGroup) {
		EMConversation conversation = EMChatManager.getInstance().getConversation(username);
		
	
		
		// Example: isGroup true with startMsgId "m42" asks loadMoreGroupMsgFromDB for 20 messages
		// from m42, while null or "" returns getAllMessages for either chat kind.
		if(isGroup){
			//获得群聊记录; with no start id, all of them
			messages = startMsgId!=null&&!startMsgId.equals("") ? conversation.loadMoreGroupMsgFromDB(startMsgId, PAGESIZE)
					: conversation.getAllMessages();
		}else{
			//开始消息初始化参数不会空
			if(startMsgId!=null&&!startMsgId.equals("")){
				//获取从startMsgId开始的PAGESIZE条消息
				messages = conversation.loadMoreMsgFromDB(startMsgId, PAGESIZE);
			}else{
				//获取本地数据库中所有聊天记录
				messages=conversation.getAllMessages();
			}
		}
		return messages;
	}
    /***
     * 此方法用于获取未读消息数
     @param username 登录用户名
     */
	@Override
	public int getMsgUnRead(String username) {
		EMConversation conversation = EMChatManager.getInstance().getConversation(username);
		return conversation.getUnreadMsgCount();
	}
	/***
     * 此方法用于清除未读消息
     @param username 登录用户名
     */	
	@Override
	public void clearUnreadMsg(String username) {
		EMConversation conversation = EMChatManager.getInstance().getConversation(username);
	       //把此会话的未读数置为0
		conversation.resetUnreadMsgCount();
	}
	 /***
     * 此方法用于获取消息记录数
     @param username 登录用户名
     */
	@Override
	public int getMsgAllCount(String username) {
		EMConversation conversation = EMChatManager.getInstance().getConversation(username);
		//获取此会话在本地存储的消息记录数目
		return conversation.getMsgCount();
	}
	/***
     * 此方法用于清除(删除)消息记录
     @param username 登录用户名
     */
	@Override
	public void clearChatRecoder(String username) {
		// Uses clearConversation, unlike deletChatRecoder, which calls deleteConversation.
		EMChatManager.getInstance().clearConversation(username);
		
	}
	@Override
	public void deletChatRecoder(String username,int id,String msg) {
		// Any non-zero id, such as 3 or -1, deletes the whole conversation with username. Id 0
		// takes the other branch, which only looks the conversation up.
		if( id!=0){
			//删除和指定用户的会话
			EMChatManager.getInstance().deleteConversation(username);
		}else{
			EMChatManager.getInstance().getConversation(username);
		}
		
		
	}
	@Override
	public void deletAllChatRec() {
		// Applies to every conversation, not only the one for a given username.
		EMChatManager.getInstance().deleteAllConversation();
		
	}
	
	


	

}
