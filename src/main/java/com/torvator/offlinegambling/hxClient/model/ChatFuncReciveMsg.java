package com.torvator.offlinegambling.hxClient.model;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;

/**
 * 
 * @ClassName: ChatFuncReciveMsg
 * @Description: TODO(接收消息的相关功能实现)
 *
 */
public class ChatFuncReciveMsg  implements IChatFunReciveMsg{
	private static ChatFuncReciveMsg	reciveMsg=null;
	private EMNotifierEvent lastEvent=null;
	private EMNotifierEvent unregisteredEvent=null;
	/** The one listener that register adds and unregister removes. */
	private final EMEventListener listener = new EMEventListener() {
		@Override
		public void onEvent(EMNotifierEvent event) {
			lastEvent=event;
		}
	};
	  
	 /**
	  * Creates the shared instance on the first call and returns the same one afterwards.
	  */
	 public ChatFuncReciveMsg getInstance(){
		 if(reciveMsg==null){
			 reciveMsg=new ChatFuncReciveMsg();
		 }
		 return reciveMsg;
		 
	 }
	@Override
	public EMNotifierEvent registerEventListener() {
		EMChatManager.getInstance().registerEventListener(listener);
		// Returns the event stored so far, which is null until the listener has fired. The
		// listener added here only fills it on a later event.
		return lastEvent;
	}
	@Override
	public EMNotifierEvent unregisterEventListener() {
		EMChatManager.getInstance().unregisterEventListener(listener);
		// The last event the listener heard before it was removed.
		unregisteredEvent=lastEvent;
		return unregisteredEvent;
	}

}
