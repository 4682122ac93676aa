// Stands in for the Easemob chat service: the chat routes (/chat/...) of the API server, which the chat
// replacement in stubs/java/com/easemob calls, and the hooks through which the backend creates chat accounts and
// table groups. It keeps accounts, contacts and invitations, groups and messages; every message, invitation and
// group change waits in its receiver's queue until that user's client polls.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Routes (user and token, from login, go in the query of every route but login; a refusal is an HTTP status with
 * {"error": text}: 401 wrong password / not logged in, 404 no such account, user, group or file, 409 logged in
 * elsewhere, 403 not a member of the group, 400 not allowed):
 * POST login {user, password} → {token} (what waited while the user was logged out becomes "offline");
 * POST logout; GET poll → {offline: [message], messages: [message], events: [event]}, each handed out once;
 * GET history → {messages}: the user's messages, sent and received, that poll has handed out and clear has not
 * dropped; GET groups → {groups: [{groupId, owner, members}]};
 * POST send message → {msgId}; POST upload?name= raw bytes → {url, secret}; GET file/{id} with header share-secret;
 * POST invite {to, reason}; POST accept {from}; POST refuse {from}; POST clear {id} (a conversation: user or group).
 * A message: {msgId, from, to, chatType Chat|GroupChat, type TXT|IMAGE|VOICE|LOCATION|FILE, msgTime, body}.
 * Events: {type: invited, from, reason}, {type: agreed|refused|added, from}, {type: joined, group},
 * {type: left|removed|destroyed, groupId}.
 * <p>
 * Calls from the backend arrive with the Backend locked; this class locks only LOCK. Tests run in Robolectric's
 * sandbox, so the public methods hand their calls on to the copy loaded by the system class loader (see StubServer).
 */
public class Chat {
	private static final Gson GSON = new Gson();
	private static final Object LOCK = new Object();
	private static final Class<?> OUTSIDE = outsideCopy();
	private static final Map<String, Account> accounts = new HashMap<>();
	private static final Map<String, Group> groups = new HashMap<>();
	private static final List<JsonObject> messages = new ArrayList<>();
	private static final Map<String, Upload> files = new HashMap<>();

	private static class Account {
		String password, token;
		final List<JsonObject> queue = new ArrayList<>(), offline = new ArrayList<>(), events = new ArrayList<>();
		final Set<String> contacts = new LinkedHashSet<>(), invitedBy = new LinkedHashSet<>();
		final Map<String, Long> cleared = new HashMap<>();
	}

	private static class Group {
		String owner;
		final Set<String> members = new LinkedHashSet<>();
	}

	private static class Upload {
		String name, secret;
		byte[] data;
	}

	private static class Refusal extends RuntimeException {
		final int status;

		Refusal(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	// ---- hooks of the backend ----

	/** A user registered (password: the string the app sent) or first signed in through QQ/WeChat (md5 of "88888888"). */
	public static void createAccount(String username, String password) {
		if (OUTSIDE != null) {
			outside("createAccount", username, password);
			return;
		}
		synchronized (LOCK) {
			accounts.computeIfAbsent(username, u -> new Account()).password = password;
		}
	}

	/** A table was created: its chat group, owned by the table's owner. */
	public static void createGroup(String groupId, String owner) {
		if (OUTSIDE != null) {
			outside("createGroup", groupId, owner);
			return;
		}
		synchronized (LOCK) {
			Group group = new Group();
			group.owner = owner;
			groups.put(groupId, group);
			addGroupMember(groupId, owner);
		}
	}

	/** A player joined the table: the player's client learns of the group. */
	public static void addGroupMember(String groupId, String username) {
		if (OUTSIDE != null) {
			outside("addGroupMember", groupId, username);
			return;
		}
		synchronized (LOCK) {
			Group group = groups.get(groupId);
			if (group != null && group.members.add(username)) {
				JsonObject event = event("joined", null);
				event.add("group", json(groupId, group));
				tell(username, event);
			}
		}
	}

	/** A player quit the table: the player's client drops the group, without a word to the app. */
	public static void removeGroupMember(String groupId, String username) {
		remove(groupId, username, "left");
	}

	/** A player was kicked: the player's app hears GroupChangeListener.onUserRemoved. */
	public static void kickGroupMember(String groupId, String username) {
		remove(groupId, username, "removed");
	}

	/** A table was dissolved: every member but the owner hears GroupChangeListener.onGroupDestroy. */
	public static void destroyGroup(String groupId) {
		if (OUTSIDE != null) {
			outside("destroyGroup", groupId);
			return;
		}
		synchronized (LOCK) {
			Group group = groups.remove(groupId);
			if (group != null) {
				for (String member : group.members) {
					if (!member.equals(group.owner)) tell(member, groupEvent("destroyed", groupId));
				}
			}
		}
	}

	/** Mounts /chat/ on the API server; a new server starts with no chat data. */
	public static void register(HttpServer server) {
		synchronized (LOCK) {
			accounts.clear();
			groups.clear();
			messages.clear();
			files.clear();
		}
		server.createContext("/chat/", Chat::handle);
	}

	// ---- for tests: acting as another user ----

	/** Sends a text message as from (logged in or not) to a user or, with isGroup, to a group; answers its msgId. */
	public static String send(String from, String to, String text, boolean isGroup) {
		if (OUTSIDE != null) return (String) outside("send", from, to, text, isGroup);
		JsonObject body = new JsonObject();
		body.addProperty("message", text);
		return post(from, to, isGroup, "TXT", body);
	}

	/** Sends a file as from, the way the client does (uploaded, then a FILE message); answers its msgId. */
	public static String sendFile(String from, String to, String fileName, byte[] data, boolean isGroup) {
		if (OUTSIDE != null) return (String) outside("sendFile", from, to, fileName, data, isGroup);
		synchronized (LOCK) {
			JsonObject body = upload(fileName, data, "api.example:8088");
			body.addProperty("fileName", fileName);
			body.add("remoteUrl", body.remove("url"));
			return post(from, to, isGroup, "FILE", body);
		}
	}

	/** from invites to to become a contact (EMContactManager.addContact). */
	public static void invite(String from, String to, String reason) {
		if (OUTSIDE != null) {
			outside("invite", from, to, reason);
			return;
		}
		synchronized (LOCK) {
			if (from.equals(to)) throw new Refusal(400, "cannot invite yourself");
			account(to).invitedBy.add(from);
			JsonObject event = event("invited", from);
			event.addProperty("reason", reason);
			tell(to, event);
		}
	}

	/** user accepts from's invitation (EMChatManager.acceptInvitation). */
	public static void accept(String user, String from) {
		if (OUTSIDE != null) {
			outside("accept", user, from);
			return;
		}
		synchronized (LOCK) {
			answer(user, from, true);
		}
	}

	/** Every message user sent or can receive (groups included, delivered or not), oldest first, as JSON. */
	public static List<String> messages(String user) {
		if (OUTSIDE != null) return (List<String>) outside("messages", user);
		List<String> list = new ArrayList<>();
		synchronized (LOCK) {
			for (JsonObject m : messages) {
				if (visible(user, m)) list.add(m.toString());
			}
		}
		return list;
	}

	/** Users whose invitation to user waits for an answer. */
	public static List<String> invitations(String user) {
		if (OUTSIDE != null) return (List<String>) outside("invitations", user);
		synchronized (LOCK) {
			return new ArrayList<>(account(user).invitedBy);
		}
	}

	public static List<String> contacts(String user) {
		if (OUTSIDE != null) return (List<String>) outside("contacts", user);
		synchronized (LOCK) {
			return new ArrayList<>(account(user).contacts);
		}
	}

	// ---- HTTP ----

	private static void handle(HttpExchange ex) throws IOException {
		String route = ex.getRequestURI().getPath().substring("/chat/".length());
		Map<String, String> query = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		byte[] in = StubServer.readAll(ex.getRequestBody());
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] out;
		try {
			synchronized (LOCK) {
				if (route.startsWith("file/")) {
					Upload file = files.get(route.substring(5));
					if (file == null) throw new Refusal(404, "no such file");
					if (!file.secret.equals(ex.getRequestHeaders().getFirst("share-secret"))) throw new Refusal(401, "wrong secret");
					type = "application/octet-stream";
					out = file.data;
				} else {
					out = answer(route, query, in, ex.getRequestHeaders().getFirst("Host")).toString().getBytes(StandardCharsets.UTF_8);
				}
			}
		} catch (RuntimeException e) {
			status = e instanceof Refusal ? ((Refusal) e).status : 500;
			JsonObject error = new JsonObject();
			error.addProperty("error", String.valueOf(e.getMessage()));
			out = error.toString().getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private static JsonObject answer(String route, Map<String, String> query, byte[] in, String host) {
		if (route.equals("login")) {
			JsonObject login = parse(in);
			Account account = account(str(login, "user"));
			if (!account.password.equals(str(login, "password"))) throw new Refusal(401, "wrong password");
			account.token = UUID.randomUUID().toString();
			account.offline.addAll(account.queue);
			account.queue.clear();
			JsonObject answer = new JsonObject();
			answer.addProperty("token", account.token);
			return answer;
		}
		String user = query.get("user");
		Account account = account(user);
		if (account.token == null) throw new Refusal(401, "not logged in");
		if (!account.token.equals(query.get("token"))) throw new Refusal(409, "logged in elsewhere");
		if (route.equals("upload")) return upload(query.get("name"), in, host);
		JsonObject body = in.length > 0 ? parse(in) : new JsonObject();
		JsonObject answer = new JsonObject();
		switch (route) {
			case "logout":
				account.token = null;
				break;
			case "poll":
				answer.add("offline", take(account.offline));
				answer.add("messages", take(account.queue));
				answer.add("events", take(account.events));
				break;
			case "history":
				JsonArray list = new JsonArray();
				for (JsonObject m : messages) {
					Long cleared = account.cleared.get(conversation(user, m));
					if (visible(user, m) && !account.queue.contains(m) && !account.offline.contains(m)
							&& (cleared == null || m.get("msgTime").getAsLong() > cleared)) {
						list.add(m);
					}
				}
				answer.add("messages", list);
				break;
			case "groups":
				JsonArray mine = new JsonArray();
				for (Map.Entry<String, Group> g : groups.entrySet()) {
					if (g.getValue().members.contains(user)) mine.add(json(g.getKey(), g.getValue()));
				}
				answer.add("groups", mine);
				break;
			case "send":
				body.addProperty("from", user);
				deliver(body);
				answer.add("msgId", body.get("msgId"));
				break;
			case "invite":
				invite(user, str(body, "to"), str(body, "reason"));
				break;
			case "accept":
			case "refuse":
				answer(user, str(body, "from"), route.equals("accept"));
				break;
			case "clear":
				account.cleared.put(str(body, "id"), System.currentTimeMillis());
				break;
			default:
				throw new Refusal(404, "no such route: " + route);
		}
		return answer;
	}

	// ---- the chat service ----

	private static String post(String from, String to, boolean isGroup, String type, JsonObject body) {
		JsonObject m = new JsonObject();
		m.addProperty("msgId", UUID.randomUUID().toString());
		m.addProperty("from", from);
		m.addProperty("to", to);
		m.addProperty("chatType", isGroup ? "GroupChat" : "Chat");
		m.addProperty("type", type);
		m.addProperty("msgTime", System.currentTimeMillis());
		m.add("body", body);
		synchronized (LOCK) {
			deliver(m);
		}
		return m.get("msgId").getAsString();
	}

	/** Puts the message in the queue of its receiver, or of every other member of its group. */
	private static void deliver(JsonObject m) {
		String from = str(m, "from"), to = str(m, "to");
		if ("Chat".equals(str(m, "chatType"))) {
			if (!accounts.containsKey(to)) throw new Refusal(404, "no such user: " + to);
			accounts.get(to).queue.add(m);
		} else {
			Group group = groups.get(to);
			if (group == null) throw new Refusal(404, "no such group: " + to);
			if (!group.members.contains(from)) throw new Refusal(403, "not a member of " + to);
			for (String member : group.members) {
				if (!member.equals(from) && accounts.containsKey(member)) accounts.get(member).queue.add(m);
			}
		}
		messages.add(m);
	}

	private static JsonObject upload(String name, byte[] data, String host) {
		Upload file = new Upload();
		file.name = name;
		file.data = data;
		file.secret = UUID.randomUUID().toString();
		String id = UUID.randomUUID().toString();
		files.put(id, file);
		JsonObject answer = new JsonObject();
		answer.addProperty("url", "http://" + host + "/chat/file/" + id);
		answer.addProperty("secret", file.secret);
		return answer;
	}

	/** user answers from's invitation; accepted, both become contacts. Refusing one already answered changes nothing. */
	private static void answer(String user, String from, boolean accept) {
		if (!account(user).invitedBy.remove(from)) {
			if (!accept) return;
			throw new Refusal(400, "no invitation from " + from);
		}
		if (accept) {
			account(user).contacts.add(from);
			account(from).contacts.add(user);
			tell(from, event("agreed", user));
			tell(from, event("added", user));
			tell(user, event("added", from));
		} else {
			tell(from, event("refused", user));
		}
	}

	private static void remove(String groupId, String username, String type) {
		if (OUTSIDE != null) {
			outside(type.equals("left") ? "removeGroupMember" : "kickGroupMember", groupId, username);
			return;
		}
		synchronized (LOCK) {
			Group group = groups.get(groupId);
			if (group != null && group.members.remove(username)) tell(username, groupEvent(type, groupId));
		}
	}

	private static boolean visible(String user, JsonObject m) {
		if ("Chat".equals(str(m, "chatType"))) return user.equals(str(m, "from")) || user.equals(str(m, "to"));
		Group group = groups.get(str(m, "to"));
		return group != null && group.members.contains(user);
	}

	/** The id of the user's conversation that holds m: the other user, or the group. */
	private static String conversation(String user, JsonObject m) {
		if (!"Chat".equals(str(m, "chatType"))) return str(m, "to");
		return user.equals(str(m, "from")) ? str(m, "to") : str(m, "from");
	}

	private static Account account(String user) {
		Account account = accounts.get(user);
		if (account == null) throw new Refusal(404, "no such account: " + user);
		return account;
	}

	private static void tell(String user, JsonObject event) {
		if (accounts.containsKey(user)) accounts.get(user).events.add(event);
	}

	private static JsonObject event(String type, String from) {
		JsonObject event = new JsonObject();
		event.addProperty("type", type);
		if (from != null) event.addProperty("from", from);
		return event;
	}

	private static JsonObject groupEvent(String type, String groupId) {
		JsonObject event = event(type, null);
		event.addProperty("groupId", groupId);
		return event;
	}

	private static JsonObject json(String groupId, Group group) {
		JsonObject json = new JsonObject();
		json.addProperty("groupId", groupId);
		json.addProperty("owner", group.owner);
		json.add("members", GSON.toJsonTree(group.members));
		return json;
	}

	private static JsonArray take(Collection<JsonObject> list) {
		JsonArray array = new JsonArray();
		for (JsonElement e : list) array.add(e);
		list.clear();
		return array;
	}

	private static JsonObject parse(byte[] in) {
		try {
			return JsonParser.parseString(new String(in, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (RuntimeException e) {
			throw new Refusal(400, "not a JSON object");
		}
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	// ---- the one copy outside Robolectric's sandbox ----

	private static Class<?> outsideCopy() {
		try {
			Class<?> c = Class.forName(Chat.class.getName(), true, ClassLoader.getSystemClassLoader());
			return c == Chat.class ? null : c;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private static Object outside(String name, Object... args) {
		for (Method m : OUTSIDE.getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				try {
					return m.invoke(null, args);
				} catch (InvocationTargetException e) {
					throw new IllegalStateException(e.getCause().getMessage(), e.getCause());
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		throw new IllegalArgumentException(name);
	}
}
