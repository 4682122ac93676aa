/*
 * Shared string keys for the chat client: names of special contact-list entries, an
 * account-removed flag, the game launch action and package names, a game account prefix, the
 * avatar file name and message attribute keys for call messages.
 */
package com.torvator.offlinegambling.hxClient;

/**
 * 常量类，保存一些共有常量属性
 * 
 */
public class Constant {

	public static final String GROUP_USERNAME = "item_groups";

	public static final String CHAT_ROOM = "item_chatroom";

	public static final String ACCOUNT_REMOVED = "account_removed";

	public static final String NEW_FRIENDS_USERNAME = "item_new_friends";

	public static final String MYSERVICE_INFO = "myservice_info";


	public static final String QUNL_ACTION_LAUNCH_GAME = "com.torvator.game.action.launch.";
	

	public static final String QUNL_GAME_TEXASHOLDEM_ACTIVITY = "com.torvator.dpdz.UnityPlayerNativeActivity";
	
	public static final String QUNL_GAME_TEXASHOLDEM_PACKAGE = "com.torvator.dpdz";
	
	

	public static final String QUNL_GAME_ACCOUNT_PREFIX = "xxp-";
	
	public static final String IMAGE_HEADER_FILE_NAME = "qunel_head_image.png";
	

	/**
	 * ChatNewAllHistoryAdapter reads this attribute, with false as the default, to label a text
	 * message as a voice call.
	 */
	public static final String MESSAGE_ATTR_IS_VOICE_CALL = "is_voice_call";
	public static final String MESSAGE_ATTR_IS_VIDEO_CALL = "is_video_call";

}
