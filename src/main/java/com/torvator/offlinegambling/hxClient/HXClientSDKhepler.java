package com.torvator.offlinegambling.hxClient;

import com.easemob.EMConnectionListener;
import com.easemob.EMError;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactListener;
import com.easemob.chat.EMContactManager;
import com.torvator.offlinegambling.hxClient.contorller.HXSDKHelper;
import com.torvator.offlinegambling.hxClient.db.HXUserDao;
import com.torvator.offlinegambling.hxClient.db.InviteMessgeDao;
import com.torvator.offlinegambling.hxClient.domain.InviteMessage;
import com.torvator.offlinegambling.hxClient.model.DefaultHXSDKModel;
import com.torvator.offlinegambling.model.bean.User;
import com.torvator.offlinegambling.util.GetContactsAndSave;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The app's chat SDK helper: the contacts (stored through ClientHXSDKModel, and a list kept in
 * memory), and the SDK listeners. Invitations and answers to this user's invitations become
 * InviteMessage rows and raise the unread count of the "new friends" entry.
 */
public class HXClientSDKhepler extends HXSDKHelper {

	/** Contacts in memory; null until a list is set. */
	private List<User> contactList = null;

	@Override
	protected DefaultHXSDKModel createModel() {
		return new ClientHXSDKModel(appContext);
	}

	private ClientHXSDKModel model() {
		return (ClientHXSDKModel) hxModel;
	}

	@Override
	protected void initListener() {
		EMContactManager.getInstance().setContactListener(new EMContactListener() {
			@Override
			public void onContactInvited(String username, String reason) {
				// the inviter sends its nick as the reason (UserDetailActivity)
				saveInvite(username, reason, null, 1);
			}

			@Override
			public void onContactAgreed(String username) {
				saveInvite(username, null, "已同意您的好友请求", 3);
			}

			@Override
			public void onContactRefused(String username) {
				saveInvite(username, null, "已拒绝您的好友请求", 2);
			}

			@Override
			public void onContactAdded(List<String> usernames) {
				for (String username : usernames) {
					new GetContactsAndSave(appContext).getContactAndSave(username);
				}
			}
		});
		EMChatManager.getInstance().addConnectionListener(new EMConnectionListener() {
			@Override
			public void onConnected() {
			}

			@Override
			public void onDisconnected(int error) {
				// the SDK has logged out: the stored login is forgotten too
				if (error == EMError.USER_REMOVED || error == EMError.CONNECTION_CONFLICT) {
					setHXId(null);
					setPassword(null);
				}
			}
		});
	}

	private void saveInvite(String from, String nickname, String reason, int status) {
		InviteMessage message = new InviteMessage();
		message.setFromUser(from);
		message.setNickname(nickname);
		message.setReason(reason);
		message.setTime(System.currentTimeMillis());
		message.setStatus(status);
		new InviteMessgeDao(appContext).saveMessage(message);
		User newFriends = getUser(Constant.NEW_FRIENDS_USERNAME);
		if (newFriends == null) {
			newFriends = new User();
			newFriends.setId(Constant.NEW_FRIENDS_USERNAME);
			newFriends.setUsername(Constant.NEW_FRIENDS_USERNAME);
		}
		newFriends.setUnreadMsgCount(newFriends.getUnreadMsgCount() + 1);
		saveUserContact(newFriends);
		getNotifier().onNewInvite();
	}

	public Map<String, User> getUserContactListMap() {
		return model().getContactListMap();
	}

	public User getUser(String username) {
		return model().getUser(username);
	}

	public List<User> getUserContactList() {
		return new ArrayList<User>(model().getUserContactList());
	}

	/** A copy of the contacts in memory, or null when none are loaded. */
	public synchronized List<User> getUsersFromRAM() {
		return contactList == null ? null : new ArrayList<User>(contactList);
	}

	public synchronized void removeUsersFromRAM(String username) {
		if (contactList != null) {
			Iterator<User> iterator = contactList.iterator();
			while (iterator.hasNext()) {
				if (username.equals(iterator.next().getUsername())) {
					iterator.remove();
				}
			}
		}
	}

	/** null forgets the list. */
	public synchronized void setUserContactList(List<User> users) {
		contactList = users == null ? null : new ArrayList<User>(users);
	}

	public void saveUserContactsList(List<User> users) {
		new HXUserDao(appContext).saveUserContactList(users);
	}

	public synchronized void clearUserRAM() {
		contactList = null;
	}

	/** Stores one contact, and puts it in place of the one of that name in memory. */
	public synchronized void saveUserContact(User user) {
		new HXUserDao(appContext).saveUserContact(user);
		if (contactList != null) {
			removeUsersFromRAM(user.getUsername());
			contactList.add(user);
		}
	}

	/** Sets a contact's online state (0 online, 4 offline) in memory and in the store. */
	public synchronized void setUserInRAMAndSave(String username, int state) {
		if (contactList != null) {
			for (User user : contactList) {
				if (username.equals(user.getUsername())) {
					user.setState(state);
					new HXUserDao(appContext).saveUserContact(user);
				}
			}
		}
	}
}
