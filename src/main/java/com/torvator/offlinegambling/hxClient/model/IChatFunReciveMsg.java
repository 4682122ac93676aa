package com.torvator.offlinegambling.hxClient.model;

import com.easemob.EMNotifierEvent;

/**
 * 
 * @ClassName: IChatFunReciveMsg
 * @Description: TODO(处理新到来的消息的相关功能的实现类)
 *
 */
public interface IChatFunReciveMsg {
	/**
	 * 
	 * @return EMNotifierEvent
	 */
	public EMNotifierEvent registerEventListener();
	/**
	 * 
	 * @return EMNotifierEvent
	 */
	public EMNotifierEvent unregisterEventListener();
}
