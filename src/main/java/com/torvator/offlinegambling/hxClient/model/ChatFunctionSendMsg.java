/*
 * Builds and sends Easemob chat messages of five kinds: text, voice, image, location and file.
 * Each send method follows the same path: fetch the conversation keyed by the receiver id, create
 * an outgoing message of the matching type, set its chat type, body and receipt, add it to that
 * conversation, then hand it to EMChatManager.sendMessage with an empty MyEMCallBack subclass. One
 * shared instance comes from getInstance, and the class keeps no other state.
 */
package com.torvator.offlinegambling.hxClient.model;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.LocationMessageBody;
import com.easemob.chat.NormalFileMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.torvator.offlinegambling.net.MyEMCallBack;

import java.io.File;

/**
 * 
 * @ClassName: ChatFunctionSendMsg
 * @Description: TODO(发送网络接口消息类型实现)
 *
 */
public class ChatFunctionSendMsg  implements IChatFunSendMsg{
   /**
    * Created on the first getInstance call and reused afterwards; the class holds no other fields,
    * so every caller shares the same sender.
    */
   private static ChatFunctionSendMsg chatfunc=null;
	 public static  ChatFunctionSendMsg getInstance(){
		 if(chatfunc==null){
			 chatfunc= new ChatFunctionSendMsg();
		 }
		 return chatfunc;
	 }

	/**
	 * 发送文本消息
	 * 
	 * @param sendUserId
	 *            发送者
	 * @param reciveUserId
	 *            接受者
	 * @param content
	 *            消息内容
	 * @param chatType
	 *            群聊或不是群聊
	 */
	@Override
	public void sendText(String sendUserId, String reciveUserId, String content,
			EMMessage.ChatType chatType) {
		// The conversation is looked up by the receiver id, and the same value later becomes the
		// message receipt, so for a group chat reciveUserId is the id the group is known by.
		EMConversation conversation = EMChatManager.getInstance().getConversation(reciveUserId);
		//创建一个新消息
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		// setChatType marks whether reciveUserId names a single chat or a group chat.
		message.setChatType(chatType);
		TextMessageBody txtBody = new TextMessageBody(content);
		message.addBody(txtBody);
		message.setReceipt(reciveUserId);
		// The message is added to the local conversation before sending, so it is already in that
		// conversation's list when sendMessage starts.
		conversation.addMessage(message);
		// The anonymous subclass overrides nothing, so success, error and progress go to
		// MyEMCallBack's own handlers.
		EMChatManager.getInstance().sendMessage(message, new MyEMCallBack() {
		});
		
	}

	/**
	 * 发送一条语音消息
	 * 
	 * @param sendUserId
	 *            发送者
	 * @param reciveUserId
	 *            接受者
	 * @param filePath
	 *            语音文件路径
	 * @param length
	 *            语音长度
	 * @param chatType
	 *            普通聊天或者群聊
	 */
	@Override
	public void sendVoice(String sendUserId, String reciveUserId,
			String filePath, int length, EMMessage.ChatType chatType) {
		EMConversation conversation = EMChatManager.getInstance().getConversation(reciveUserId);
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.VOICE);
		message.setChatType(chatType);
		// length goes to the body unchanged, next to the File built from filePath as given.
		VoiceMessageBody body = new VoiceMessageBody(new File(filePath), length);
		message.addBody(body);
		message.setReceipt(reciveUserId);
		conversation.addMessage(message);
		EMChatManager.getInstance().sendMessage(message, new MyEMCallBack() {
		});
	}

	/**
	 * 发送图片
	 * 
	 * @param sendUserId
	 *            发送者
	 * @param reciveUserId
	 *            接受者
	 * @param picPath
	 *            图片文件（已处理）路径
	 * @param chatType
	 *            聊天类型（群聊或不是群聊）
	 */
	@Override
	public void sendPic(String sendUserId, String reciveUserId, String picPath,
			EMMessage.ChatType chatType) {
		EMConversation conversation = EMChatManager.getInstance().getConversation(reciveUserId);
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
		message.setChatType(chatType);
		// The image is wrapped as the file at picPath, with no resizing or other processing in
		// this method.
		ImageMessageBody body = new ImageMessageBody(new File(picPath));
		message.addBody(body);
		message.setReceipt(reciveUserId);
		conversation.addMessage(message);
		EMChatManager.getInstance().sendMessage(message, new MyEMCallBack() {
		});
	}

	/**
	 * 发送位置
	 * 
	 * @param sendUserId
	 *            发送者
	 * @param reciveUserId
	 *            接受者
	 * @param latitude
	 *            地理位置的纬度数据
	 * @param longitude
	 *            地理位置的经度数据
	 * @param locationAddress
	 *            地址
	 * @param chatType
	 *            聊天类型（普通聊天还是群聊）
	 */
	@Override
	public void sendLocation(String sendUserId, String reciveUserId,
			double latitude, double longitude, String locationAddress,
			EMMessage.ChatType chatType) {
		EMConversation conversation = EMChatManager.getInstance().getConversation(reciveUserId);
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.LOCATION);
		message.setChatType(chatType);
		// LocationMessageBody takes the address first, then latitude and longitude, which is a
		// different order from this method's parameters.
		LocationMessageBody locBody = new LocationMessageBody(locationAddress, latitude, longitude);
		message.addBody(locBody);
		message.setReceipt(reciveUserId);
		conversation.addMessage(message);
		EMChatManager.getInstance().sendMessage(message, new MyEMCallBack() {
		});
	}

	/**
	 * 
	 * 发送文件
	 * 
	 * @param sendUserId
	 *            发送者
	 * @param reciveUserId
	 *            接受者
	 * @param filePath
	 *            文件路径
	 * @param chatType
	 *            聊天类型（群聊还是普通聊天）
	 */
	@Override
	public void sendFile(String sendUserId, String reciveUserId,
			String filePath, EMMessage.ChatType chatType) {
		EMConversation conversation = EMChatManager.getInstance().getConversation(reciveUserId);
		EMMessage message= EMMessage.createSendMessage(EMMessage.Type.FILE);
		message.setChatType(chatType);
		// The receipt is set before the body here; both are still set before addMessage and
		// sendMessage, as in the other methods.
		message.setReceipt(reciveUserId);
		NormalFileMessageBody fileMessageBody=new NormalFileMessageBody(new File(filePath));
		message.addBody(fileMessageBody);
		conversation.addMessage(message);
		EMChatManager.getInstance().sendMessage(message, new MyEMCallBack() {
		});
		
	}
	
}
