// Stand-in for the Easemob chat SDK's EMChatManager, written from the app's callers: a chat client
// of the chat routes of the replacement server (stubs/server, stubserver.Chat). login checks the
// account's password with the server, loads the user's groups and messages into memory, and starts
// a poll thread that fetches other users' messages (EMNotifierEvent to the registered
// EMEventListeners), contact invitations (EMContactListener) and group changes
// (GroupChangeListener) every 300 ms until logout. Every listener and EMCallBack is called on a
// background thread: the poll thread, the "EMChat" worker (login, logout, send) or a download thread.
package com.easemob.chat;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.EMError;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.EMLog;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EMChatManager {
	private static final String TAG = "EMChatManager";
	private static final long POLL_MS = 300;
	private static final EMChatManager INSTANCE = new EMChatManager();

	private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> daemon(r, "EMChat"));
	private final Map<EMEventListener, Set<EMNotifierEvent.Event>> eventListeners =
			new LinkedHashMap<EMEventListener, Set<EMNotifierEvent.Event>>();
	private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<EMConnectionListener>();
	private final Hashtable<String, EMConversation> conversations = new Hashtable<String, EMConversation>();
	private volatile Session session;
	private volatile boolean connected;

	public static EMChatManager getInstance() {
		return INSTANCE;
	}

	/** Logs user in (ending any other session), loads the user's groups and messages, then starts the poll. */
	public void login(final String user, final String password, final EMCallBack cb) {
		worker.execute(() -> {
			Session s = start(user, password);
			try {
				s.connect();
			} catch (EaseMobException e) {
				if (session == s) {
					session = null;
				}
				cb.onError(e.getErrorCode(), e.getMessage());
				return;
			}
			EMChat.getInstance().remember(user, password);
			daemon(s, "EMChat poll").start();
			setConnected(true, 0);
			cb.onSuccess();
		});
	}

	/** Logs out at once (forgetting the user, the conversations and groups in memory), then tells the server; cb may be null. */
	public void logout(final EMCallBack cb) {
		final Session s = session;
		end();
		worker.execute(() -> {
			if (s != null && s.token != null) {
				try {
					s.call("logout", new JsonObject());
				} catch (Exception e) {
					EMLog.e(TAG, "logout: " + e);
				}
			}
			if (cb != null) {
				cb.onSuccess();
			}
		});
	}

	public void addConnectionListener(EMConnectionListener listener) {
		connectionListeners.add(listener);
	}

	/** Makes sure the logged-in user's groups and messages are in memory (loaded from the server once per login). */
	public void loadAllConversations() {
		Session s = session;
		if (s != null) {
			try {
				s.connect();
			} catch (EaseMobException e) {
				EMLog.e(TAG, "loadAllConversations: " + e.getMessage());
			}
		}
	}

	/** The conversation with a user or a group (a group when the user belongs to a group of that id); created if missing. */
	public EMConversation getConversation(String id) {
		return getConversationByType(id, EMGroupManager.getInstance().getGroup(id) != null
				? EMConversation.EMConversationType.GroupChat : EMConversation.EMConversationType.Chat);
	}

	public EMConversation getConversationByType(String id, EMConversation.EMConversationType type) {
		synchronized (conversations) {
			EMConversation conversation = conversations.get(id);
			if (conversation == null) {
				conversation = new EMConversation(id, type);
				conversations.put(id, conversation);
			}
			return conversation;
		}
	}

	public Hashtable<String, EMConversation> getAllConversations() {
		return conversations;
	}

	/** Deletes the conversation's messages, here and on the server; the conversation stays. */
	public boolean clearConversation(String id) {
		EMConversation conversation = conversations.get(id);
		if (conversation != null) {
			conversation.clear();
			clearOnServer(id);
		}
		return conversation != null;
	}

	/** Deletes the conversation with its messages, here and on the server. */
	public boolean deleteConversation(String id) {
		boolean had = conversations.remove(id) != null;
		if (had) {
			clearOnServer(id);
		}
		return had;
	}

	public boolean deleteAllConversation() {
		for (String id : new ArrayList<String>(conversations.keySet())) {
			deleteConversation(id);
		}
		return true;
	}

	/**
	 * Sends in the background: uploads a file body first (giving it remoteUrl and secret), then
	 * posts the message. status becomes SUCCESS or FAIL before cb hears of it. The message is not
	 * added to a conversation here (EMConversation.addMessage does that).
	 */
	public void sendMessage(final EMMessage message, final EMCallBack cb) {
		message.status = EMMessage.Status.INPROGRESS;
		worker.execute(() -> {
			try {
				Session s = session;
				if (s == null) {
					throw new EaseMobException(EMError.NOT_LOGGED_IN, "not logged in");
				}
				s.connect();
				if (message.from == null) {
					message.from = s.user;
				}
				if (message.getBody() instanceof FileMessageBody) {
					FileMessageBody file = (FileMessageBody) message.getBody();
					if (file.remoteUrl == null) {
						JsonObject up = ChatServer.upload(s.path("upload", "name", file.fileName), new File(file.localUrl));
						file.remoteUrl = up.get("url").getAsString();
						file.secret = up.get("secret").getAsString();
					}
				}
				s.call("send", message.toJson());
				message.status = EMMessage.Status.SUCCESS;
				if (cb != null) {
					cb.onSuccess();
				}
			} catch (IOException | EaseMobException e) {
				message.status = EMMessage.Status.FAIL;
				if (cb != null) {
					cb.onError(e instanceof EaseMobException ? ((EaseMobException) e).getErrorCode() : EMError.CONNECTION_CLOSED,
							e.getMessage());
				}
			}
		});
	}

	/** Registers listener for these events only; registering it again replaces its events. */
	public void registerEventListener(EMEventListener listener, EMNotifierEvent.Event[] events) {
		synchronized (eventListeners) {
			eventListeners.put(listener, new HashSet<EMNotifierEvent.Event>(Arrays.asList(events)));
		}
	}

	/** Registers listener for all events. */
	public void registerEventListener(EMEventListener listener) {
		registerEventListener(listener, EMNotifierEvent.Event.values());
	}

	public void unregisterEventListener(EMEventListener listener) {
		synchronized (eventListeners) {
			eventListeners.remove(listener);
		}
	}

	/** Accepts username's invitation: both become contacts and username hears onContactAgreed. */
	public void acceptInvitation(String username) throws EaseMobException {
		answerInvitation("accept", username);
	}

	/** Refuses username's invitation: username hears onContactRefused. */
	public void refuseInvitation(String username) throws EaseMobException {
		answerInvitation("refuse", username);
	}

	/** Downloads remoteUrl (sending headers) to localFilePath on a thread of its own. */
	public void downloadFile(final String remoteUrl, final String localFilePath, final Map<String, String> headers,
			final EMCallBack cb) {
		daemon(() -> {
			try {
				ChatServer.download(remoteUrl, headers, new File(localFilePath), cb);
				cb.onSuccess();
			} catch (EaseMobException e) {
				cb.onError(e.getErrorCode(), e.getMessage());
			} catch (IOException e) {
				cb.onError(EMError.CONNECTION_CLOSED, e.toString());
			}
		}, "EMChat download").start();
	}

	private void answerInvitation(String route, String username) throws EaseMobException {
		JsonObject in = new JsonObject();
		in.addProperty("from", username);
		call(route, in);
	}

	String getCurrentUser() {
		Session s = session;
		return s != null ? s.user : null;
	}

	/** A call of the logged-in user; GET when body is null. */
	JsonObject call(String route, JsonObject body) throws EaseMobException {
		Session s = session;
		if (s == null) {
			throw new EaseMobException(EMError.NOT_LOGGED_IN, "not logged in");
		}
		s.connect();
		try {
			return s.call(route, body);
		} catch (IOException e) {
			throw ChatServer.unreachable(e);
		}
	}

	/** Auto-login of a remembered user: the poll thread logs in and loads. */
	void resume(String user, String password) {
		if (session == null) {
			daemon(start(user, password), "EMChat poll").start();
		}
	}

	private Session start(String user, String password) {
		Session s = new Session(user, password);
		session = s;
		connected = false;
		clearMemory();
		return s;
	}

	private void end() {
		session = null;
		connected = false;
		EMChat.getInstance().forget();
		clearMemory();
	}

	private void clearMemory() {
		conversations.clear();
		EMGroupManager.getInstance().clear();
	}

	private void clearOnServer(final String id) {
		final Session s = session;
		if (s != null) {
			worker.execute(() -> {
				try {
					JsonObject in = new JsonObject();
					in.addProperty("id", id);
					s.call("clear", in);
				} catch (Exception e) {
					EMLog.e(TAG, "clear " + id + ": " + e);
				}
			});
		}
	}

	private void setConnected(boolean now, int error) {
		if (connected != now) {
			connected = now;
			for (EMConnectionListener l : connectionListeners) {
				if (now) {
					l.onConnected();
				} else {
					l.onDisconnected(error);
				}
			}
		}
	}

	/** Files the messages of the answer of "poll" or "history" in their conversations. */
	private List<EMMessage> receive(String me, JsonArray array, boolean history) {
		List<EMMessage> list = new ArrayList<EMMessage>();
		Map<EMConversation, List<EMMessage>> loaded = new LinkedHashMap<EMConversation, List<EMMessage>>();
		File fileDir = EMChat.getInstance().fileDir(me);
		for (JsonElement json : array) {
			EMMessage m = EMMessage.fromJson(json.getAsJsonObject(), me, fileDir);
			String id = m.chatType != EMMessage.ChatType.Chat ? m.to : me.equals(m.from) ? m.to : m.from;
			EMConversation c = getConversationByType(id, EMConversation.EMConversationType.valueOf(m.chatType.name()));
			if (history) {
				if (!loaded.containsKey(c)) {
					loaded.put(c, new ArrayList<EMMessage>());
				}
				loaded.get(c).add(m);
			} else {
				c.receive(m);
			}
			list.add(m);
		}
		for (Map.Entry<EMConversation, List<EMMessage>> e : loaded.entrySet()) {
			e.getKey().load(e.getValue());
		}
		return list;
	}

	private void deliver(String me, JsonObject polled) {
		List<EMMessage> offline = receive(me, polled.getAsJsonArray("offline"), false);
		if (!offline.isEmpty()) {
			fire(EMNotifierEvent.Event.EventOfflineMessage, offline);
		}
		for (EMMessage m : receive(me, polled.getAsJsonArray("messages"), false)) {
			fire(EMNotifierEvent.Event.EventNewMessage, m);
		}
		for (JsonElement event : polled.getAsJsonArray("events")) {
			try {
				EMContactManager.getInstance().onEvent(event.getAsJsonObject());
				EMGroupManager.getInstance().onEvent(event.getAsJsonObject());
			} catch (RuntimeException e) {
				EMLog.e(TAG, "a listener failed: " + android.util.Log.getStackTraceString(e));
			}
		}
	}

	private void fire(EMNotifierEvent.Event event, Object data) {
		List<EMEventListener> targets = new ArrayList<EMEventListener>();
		synchronized (eventListeners) {
			for (Map.Entry<EMEventListener, Set<EMNotifierEvent.Event>> e : eventListeners.entrySet()) {
				if (e.getValue().contains(event)) {
					targets.add(e.getKey());
				}
			}
		}
		EMNotifierEvent notifierEvent = new EMNotifierEvent(event, data);
		for (EMEventListener l : targets) {
			try {
				l.onEvent(notifierEvent);
			} catch (RuntimeException e) {
				EMLog.e(TAG, "a listener failed: " + android.util.Log.getStackTraceString(e));
			}
		}
	}

	private static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	/** One login of one user: the server's token, and the poll loop. */
	private final class Session implements Runnable {
		final String user;
		final String password;
		volatile String token;
		private boolean loaded;

		Session(String user, String password) {
			this.user = user;
			this.password = password;
		}

		/** Logs in if not yet done, and loads the user's groups and messages once. */
		synchronized void connect() throws EaseMobException {
			try {
				if (token == null) {
					JsonObject in = new JsonObject();
					in.addProperty("user", user);
					in.addProperty("password", password);
					token = ChatServer.call("login", in).get("token").getAsString();
				}
				if (!loaded) {
					EMGroupManager.getInstance().load(call("groups", null));
					receive(user, call("history", null).getAsJsonArray("messages"), true);
					loaded = true;
				}
			} catch (IOException e) {
				throw ChatServer.unreachable(e);
			}
		}

		String path(String route, String... query) throws IOException {
			String[] all = Arrays.copyOf(new String[]{"user", user, "token", token}, 4 + query.length);
			System.arraycopy(query, 0, all, 4, query.length);
			return ChatServer.path(route, all);
		}

		JsonObject call(String route, JsonObject body) throws IOException, EaseMobException {
			return ChatServer.call(path(route), body);
		}

		@Override
		public void run() {
			while (session == this) {
				try {
					connect();
					JsonObject polled = call("poll", null);
					if (session != this) {
						return;
					}
					setConnected(true, 0);
					deliver(user, polled);
				} catch (IOException e) {
					setConnected(false, EMError.CONNECTION_CLOSED);
				} catch (EaseMobException e) {
					if (e.getErrorCode() == EMError.CONNECTION_CLOSED) {
						setConnected(false, EMError.CONNECTION_CLOSED);
					} else if (session == this) {
						// refused: wrong password, account removed, or logged in elsewhere
						end();
						for (EMConnectionListener l : connectionListeners) {
							l.onDisconnected(e.getErrorCode());
						}
						return;
					}
				}
				try {
					Thread.sleep(POLL_MS);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
