/*
 * Feeds a list of recent chats whose rows can be swiped. Each row is a MyNewMessageBean that holds
 * either a conversation or a list of invite messages. generateView inflates a new row and its
 * ViewHolder, and fillValues fills that row. A one-to-one conversation shows its name, avatar,
 * unread count, a summary of the last message, the time, and a delete action revealed by swiping.
 * An invite row shows the first invite with swiping turned off. Group and chat-room rows keep the
 * layout as inflated.
 */
package com.torvator.offlinegambling.hxClient.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.util.DateUtils;
import com.easemob.util.EMLog;
import com.torvator.offlinegambling.App;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.activity.MessageActivity;
import com.torvator.offlinegambling.activity.MyMainActivity;
import com.torvator.offlinegambling.hxClient.Constant;
import com.torvator.offlinegambling.hxClient.HXClientInit;
import com.torvator.offlinegambling.hxClient.domain.InviteMessage;
import com.torvator.offlinegambling.hxClient.utils.SmileUtils;
import com.torvator.offlinegambling.hxClient.utils.UserUtils;
import com.torvator.offlinegambling.model.bean.User;

import java.util.Date;
import java.util.List;

public class ChatNewAllHistoryAdapter extends BaseSwipeAdapter{

	private Context context;
	/**
	 * Overwritten by each fillValues call for a conversation row, so it holds only the most recent
	 * row's user name.
	 */
	private String username;
	private List<MessageActivity.MyNewMessageBean> myNewMessageBeansList;
	private static final String TAG = "ChatNewAllHistoryAdapter" ;

	public ChatNewAllHistoryAdapter(Context context, List<MessageActivity.MyNewMessageBean> myNewMessageBeansList) {
		this.context = context;
		this.myNewMessageBeansList = myNewMessageBeansList;
	}


	@Override
	public int getCount() {
		// Returns the list size, which is 0 for an empty list; the list itself must not be null.
		return myNewMessageBeansList.size()>0?myNewMessageBeansList.size():0;
	}

	@Override
	public Object getItem(int position) {
		// Returns null only when the list is empty; a position outside a non-empty list throws
		// from get.
		return myNewMessageBeansList.size()>0?myNewMessageBeansList.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		// Type 0 is for one-to-one conversation rows and invite rows, and type 1 is for group
		// rows.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Group and chat-room rows are left as inflated, so they get views of their own type: a view
		// that showed another row is never handed to them.
		EMConversation conversation = myNewMessageBeansList.get(position).conversation;
		return conversation != null && conversation.isGroup() ? 1 : 0;
	}

	@Override
	public int getSwipeLayoutResourceId(int i) {
		// The swipe library uses this id to find the SwipeLayout in each row.
		return R.id.msg_sl_swipeLayout;
	}

	@Override
	public View generateView(int i, ViewGroup convertView) {
		ViewHolder holder = new ViewHolder();
		ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.row_chat_history,null);

		holder.swipeLayout = (SwipeLayout) view.findViewById(R.id.msg_sl_swipeLayout);

		holder.name = (TextView) view.findViewById(R.id.name);
		holder.unreadLabel = (TextView) view.findViewById(R.id.unread_msg_number);
		holder.message = (TextView) view.findViewById(R.id.message);
		holder.time = (TextView) view.findViewById(R.id.time);
		holder.avatar = (ImageView) view.findViewById(R.id.avatar);
		holder.msgState = view.findViewById(R.id.msg_state);
		holder.list_item_layout = (RelativeLayout) view.findViewById(R.id.list_item_layout);
		holder.delet_msg_tv = (TextView) view.findViewById(R.id.delet_msg_tv);
		view.setTag(holder);


		return view;
	}

	@Override
	public void fillValues(final int position, View convertView) {
		// Depends on the ViewHolder tag that generateView sets on every view it creates.
		final ViewHolder holder = (ViewHolder) convertView.getTag();
		MessageActivity.MyNewMessageBean myNewMessageBean = myNewMessageBeansList.get(position);
		if(myNewMessageBean.conversation != null){
			//显示好友聊天信息
			final EMConversation conversation = myNewMessageBean.conversation;
			username = conversation.getUserName();
			if(EMConversation.EMConversationType.GroupChat.equals(conversation.getType())
					|| EMConversation.EMConversationType.ChatRoom.equals(conversation.getType())){

			}else{
				// A recycled row may have shown an invite, which turned swiping off.
				holder.swipeLayout.setSwipeEnabled(true);
				// The listener is set again on every fill, so a recycled row acts on its current
				// position. At click time it reads the user name from the list, clears that
				// conversation, and then refreshes the main activity if that activity exists.
				holder.delet_msg_tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						holder.swipeLayout.close(false);
						String deleted_user = myNewMessageBeansList.get(position).conversation.getUserName();
						EMChatManager.getInstance().clearConversation(deleted_user);
						if(MyMainActivity.sInstance!=null)
						MyMainActivity.sInstance.refreshUI();
					}
				});
				
				// 设置头像
				UserUtils.setUserAvatar(context, username, holder.avatar);
				// Each row creates a new HXClientInit. The helper is static and shared, so this
				// reads the existing contact data and sets the static context to the application
				// again.
				HXClientInit hxClientInit = new HXClientInit(App.getInstance());
				User user = hxClientInit.getUser(username);
					
				if(user!=null){
					// The nickname is shown when it is non-empty. An empty nickname, or no stored
					// user at all, falls back to the raw user name.
					if (user.getNick()!=null && !TextUtils.isEmpty(user.getNick())) {
						holder.name.setText(user.getNick());
					} else {
						holder.name.setText(username);
					}

				}else{
					holder.name.setText(username);
				}
				
					// With no unread messages the label becomes INVISIBLE, which keeps its space
					// in the row layout.
					if (conversation.getUnreadMsgCount() > 0) {
						// 显示与此用户的消息未读数
						holder.unreadLabel.setText(String.valueOf(conversation.getUnreadMsgCount()));
						holder.unreadLabel.setVisibility(View.VISIBLE);
					} else {
						holder.unreadLabel.setVisibility(View.INVISIBLE);
					}
					
					// getLastMessage is used only when the conversation has at least one message.
					if (conversation.getMsgCount() != 0) {
						// 把最后一条消息的内容作为item的message内容
						EMMessage lastMessage = conversation.getLastMessage();
						// The summary passes through SmileUtils and is set as SPANNABLE, so any
						// spans in the returned text are kept.
						holder.message.setText(SmileUtils.getSmiledText(context, getMessageDigest(lastMessage, (context))),
								TextView.BufferType.SPANNABLE);
						
						holder.time.setText(DateUtils.getTimestampString(new Date(lastMessage.getMsgTime())));
						// The marker shows only for an outgoing message whose status is FAIL; it
						// is hidden in every other case.
						if (lastMessage.direct == EMMessage.Direct.SEND && lastMessage.status == EMMessage.Status.FAIL) {
							holder.msgState.setVisibility(View.VISIBLE);
						} else {
							holder.msgState.setVisibility(View.GONE);
						}
					}

				
			}
		}else if(myNewMessageBean.inviteMessages != null){
			/**
			 * 获取邀请信息会话，显示好友新信息提示
			 */
			holder.swipeLayout.setSwipeEnabled(false);
			// Only the first invite is shown, so the invite list must not be empty.
			InviteMessage msg = myNewMessageBean.inviteMessages.get(0);
			if (msg.getGroupId() != null) { // 群聊邀请
				holder.avatar.setImageResource(R.drawable.group_icon);
				DateUtils.getTimestampString(new Date(msg.getTime()));
			} else { // 加好友申请
				if(msg.getReason() ==null){
					holder.message.setText(msg.getFromUser()+"申请您为好友");
				}else{
					holder.message.setText(msg.getReason());
				}
				holder.avatar.setImageResource(R.drawable.new_friends_icon);
				if (msg.getNickname() != null) {
					holder.name.setText(msg.getNickname());
				}else{
					holder.name.setText(msg.getFromUser());
				}
				holder.time.setText(DateUtils.getTimestampString(new Date(msg.getTime())));

				HXClientInit hxClientInit = new HXClientInit(App.getInstance());
					int unreadAddressCountTotal = 0;
					// The unread invite count comes from the special NEW_FRIENDS_USERNAME contact
					// entry; if that entry is missing the count is 0.
					if(hxClientInit.getUser(Constant.NEW_FRIENDS_USERNAME)!=null){
						unreadAddressCountTotal = hxClientInit
							.getUser(Constant.NEW_FRIENDS_USERNAME)
							.getUnreadMsgCount();
					}
				// A count of 0 hides the label with GONE; any other count is written as text, so 3
				// shows "3".
				if (unreadAddressCountTotal == 0) {
					holder.unreadLabel.setVisibility(View.GONE);
				} else {
					holder.unreadLabel.setText("" + unreadAddressCountTotal);
				}
			}
		   }

		}



	/**
	 * Builds the one-line summary from the message type. Location, voice, video and file messages
	 * get a localized label, and images get a label plus the file name. Text messages get their
	 * own text, with the voice-call label in front when that attribute is true. Any other type
	 * logs an error and returns "".
	 */
	private String getMessageDigest(EMMessage message, Context context) {
		String digest = "";
		switch (message.getType()) {
			case LOCATION: // 位置消息
				if (message.direct == EMMessage.Direct.RECEIVE) {
					digest = getStrng(context, R.string.location_recv);
					// The location_recv string is used as a format pattern, with the sender's id
					// filled in.
					digest = String.format(digest, message.getFrom());
					break;
				} else {
					digest = getStrng(context, R.string.location_prefix);
				}
				break;
			case IMAGE: // 图片消息
				ImageMessageBody imageBody = (ImageMessageBody) message.getBody();
				digest = getStrng(context, R.string.picture) + imageBody.getFileName();
				break;
			case VOICE: // 语音消息
				digest = getStrng(context, R.string.voice);
				break;
			case VIDEO: // 视频消息
				digest = getStrng(context, R.string.video);
				break;
			case TXT: // 文本消息
				if (!message.getBooleanAttribute(Constant.MESSAGE_ATTR_IS_VOICE_CALL, false)) {
					TextMessageBody txtBody = (TextMessageBody) message.getBody();
					digest = txtBody.getMessage();
				} else {
					TextMessageBody txtBody = (TextMessageBody) message.getBody();
					digest = getStrng(context, R.string.voice_call) + txtBody.getMessage();
				}
				break;
			case FILE: // 普通文件消息
				digest = getStrng(context, R.string.file);
				break;
			default:
				EMLog.e(TAG, "unknow type");
				return "";
		}

		return digest;
	}
	String getStrng(Context context, int resId) {
		return context.getResources().getString(resId);
	}

	private static class ViewHolder {
		/**
		 * 名称
		 */
		TextView name;
		/**
		 * 未读消息数量
		 */
		TextView unreadLabel;
		/**
		 * 头像
		 */
		ImageView avatar;
		/**
		 * 消息内容
		 */

		TextView message;
		/**
		 * 发出消息时间戳
		 */

		TextView time;

		/**
		 * Failure marker shown next to an outgoing message that failed to send.
		 */
		View msgState;

		Button agreed_bt;

		TextView delet_msg_tv;

		RelativeLayout list_item_layout;

		/**
		 * Turned off for invite rows and turned back on for one-to-one conversation rows.
		 */
		SwipeLayout swipeLayout;
	}


}
