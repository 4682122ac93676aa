package com.torvator.offlinegambling.hxClient.model;

/**
 *this interface is use for finished send msg after to make something at this method.
 */

public interface GroupChatFinishedSend {
	/**
	 * you can make something at this method after to send msg,just as refresh ui;
	 * 
	 */
	public void finishedSendMsg();
}
