package com.torvator.offlinegambling.hxClient.model;

import com.easemob.chat.EMMessage;

/**
 * 
 * @ClassName: IChatFunSendMsg
 * @Description: TODO(发送网络接口消息类型实现接口)
 *
 */
public interface IChatFunSendMsg {
	/**
	 * 发送文本消息
	 * 
	 * @param sender
	 *            发送者
	 * @param receiver
	 *            接受者
	 * @param content
	 *            消息内容
	 * @param chatType
	 *            群聊或不是群聊
	 */

	public void sendText(String sender, String receiver, String content,EMMessage.ChatType chatType);
	/**
	 * 发送一条语音消息
	 * 
	 * @param sender
	 *            发送者
	 * @param receiver
	 *            接受者
	 * @param filePath
	 *            语音文件路径
	 * @param length
	 *            语音长度
	 * @param chatType
	 *            普通聊天或者群聊
	 */
	public void sendVoice(String sender, String receiver, String filePath,int length, EMMessage.ChatType chatType);

	/**
	 * 发送图片
	 * 
	 * @param sender
	 *            发送者
	 * @param receiver
	 *            接受者
	 * @param filePath
	 *            图片文件（已处理）路径
	 * @param chatType
	 *            聊天类型（群聊或不是群聊）
	 */
	public void sendPic(String sender, String receiver, String filePath,EMMessage.ChatType chatType);
	/**
	 * 发送位置
	 * 
	 * @param sender
	 *            发送者
	 * @param receiver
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
	public void sendLocation(String sender, String receiver, double latitude,double longitude, String locationAddress, EMMessage.ChatType chatType);

	/**
	 * 
	 * 发送文件
	 * 
	 * @param sender
	 *            发送者
	 * @param receiver
	 *            接受者
	 * @param filePath
	 *            文件路径
	 * @param chatType
	 *            聊天类型（群聊还是普通聊天）
	 */
	public void sendFile(String sender, String receiver, String filePath,EMMessage.ChatType chatType);
}
