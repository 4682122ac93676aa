// Stands in for the app's backend (api.example:8088): the data it keeps and the routes the app calls.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/** Everything the server knows, kept in memory from start() to stop(). Every entry point locks this object. */
class Backend {
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	static final String API = "http://api.example:8088";

	static class User {
		String id, username, nick, sex = "0", telphone = "", email = "", photoUrl = "", attribution = "", registerTime;
		int state = 4, used = 1;
		transient String password, ip, longitude, latitude;
		transient long loginTime;
	}

	static class Player {
		String username, nick, photoUrl;
		int joining, userstate, position;
		transient long invitedAt;
	}

	static class Table {
		String tableId, tableName, tableDesc, owner, fraction, gameName, packageName, offlinekey, createTime, groupId,
				currCity, longitude, latitude;
		int type, game, playerMin, playerMax;
		List<String> fractionlist = new ArrayList<>(java.util.Arrays.asList("10", "20", "50", "100", "200", "500"));
		List<Player> players = new ArrayList<>();
		transient boolean closed;
		transient Set<String> hidden = new HashSet<>();
	}

	static class Game {
		int gameId, playerMax, playerMin;
		String game, icon, address, packageName;
	}

	static class Version {
		String id, version, updateUrl, content;
	}

	/** One hand of one player, as a game reports it to /api/stub/results. */
	static class Hand {
		String username;
		double wincoin;
		short pai1, pai2;
		String paigg;
	}

	static class Session {
		String offlinekey, tableId, tableName, owner, dtime;
		int gameId;
		List<List<Hand>> hands = new ArrayList<>();
	}

	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, String> external = new HashMap<>();      // loginType:openId -> username
	final Map<String, Set<String>> friends = new HashMap<>();
	final Map<String, Table> tables = new LinkedHashMap<>();
	final Map<String, Session> sessions = new LinkedHashMap<>();
	final Map<String, String> smsCodes = new HashMap<>();
	final List<String[]> smsTexts = new ArrayList<>();          // {num, type, content}
	final List<String[]> suggestions = new ArrayList<>();       // {username, suggestion, time}
	final Map<String, byte[]> files = new HashMap<>();
	final List<Game> games;
	final Version version;
	final Random random = new Random();
	Sockets sockets;
	private long nextKey = System.currentTimeMillis();
	private int nextTable = 1000;

	Backend() {
		games = GSON.fromJson(resource("games.json"), new TypeToken<List<Game>>() {}.getType());
		version = GSON.fromJson(resource("version.json"), Version.class);
	}

	private static InputStreamReader resource(String name) {
		return new InputStreamReader(Backend.class.getResourceAsStream("/stubserver/" + name), StandardCharsets.UTF_8);
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- the envelope: result is the code the app compares, resultCode the text it shows ----

	static Map<String, Object> ok(Object record) {
		return answer(true, "10000", "成功", record);
	}

	static Map<String, Object> fail(String code, String text) {
		return answer(false, code, text, null);
	}

	static Map<String, Object> answer(boolean success, String code, String text, Object record) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("success", success);
		m.put("result", code);
		m.put("resultCode", text);
		m.put("record", record);
		return m;
	}

	static String blank(String s) {
		return s == null ? "" : s.trim();
	}

	static int toInt(String s, int otherwise) {
		try {
			return Integer.parseInt(blank(s));
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	/** Answers one /api/ route; p holds the form (or query) parameters, body the raw body. */
	synchronized Object route(String path, Map<String, String> p, byte[] body) {
		String u = blank(p.get("username"));
		switch (path) {
			case "/api/account/register": return register(p, u);
			case "/api/account/login": return login(p, u);
			case "/api/account/loginext": return loginExt(p);
			case "/api/account/sendsmscode": return sendSmsCode(u);
			case "/api/account/regcheck": return regCheck(u, blank(p.get("code")));
			case "/api/account/update": return update(p, u);
			case "/api/account/upload": return upload(u, body);
			case "/api/account/search": return users.containsKey(u) ? ok(users.get(u)) : fail("10002", "用户不存在");
			case "/api/account/state": return state(u, p.get("state"), blank(p.get("tableId")));
			case "/api/contact/list": return ok(friendsOf(u));
			case "/api/contact/add": return addFriend(u, blank(p.get("friendUsername")), blank(p.get("type")));
			case "/api/contact/queryplayer": return queryPlayer(u, blank(p.get("player")));
			case "/api/contact/playerlist": return playerList(u);
			case "/api/table/list": return tableList(u);
			case "/api/table/querytab": return queryTables(blank(p.get("currCity")));
			case "/api/table/create": return createTable(p, u);
			case "/api/table/search": return searchTable(blank(p.get("tableId")));
			case "/api/table/join": return joinTable(blank(p.get("tableId")), u);
			case "/api/table/quit": return quitTable(blank(p.get("tableId")), u);
			case "/api/table/delete": return deleteTable(blank(p.get("tableId")), u);
			case "/api/table/begin": return begin(blank(p.get("tableId")), u);
			case "/api/table/updateTable": return updateTable(p);
			case "/api/table/updplstate": return hideTable(blank(p.get("tableId")), u, blank(p.get("state")));
			case "/api/game/list": return ok(games);
			case "/api/game/record": return gameRecord(u);
			case "/api/game/wincoin": return winCoin(u);
			case "/api/books/total": return booksTotal(u, blank(p.get("dtime")), toInt(p.get("gameId"), -1));
			case "/api/books/tableTotal": return tableTotal(blank(p.get("offkey")));
			case "/api/books/tableDetail": return tableDetail(blank(p.get("offkey")));
			case "/api/setting/suggest": return suggest(u, blank(p.get("suggestion")));
			case "/api/version/check": return version.version.equals(blank(p.get("version"))) ? ok(null) : ok(version);
			case "/api/stub/results": return results(new String(body, StandardCharsets.UTF_8));
			default: return fail("10404", "没有这个接口: " + path);
		}
	}

	// ---- accounts ----

	private User newUser(String username, String password, String nick) {
		User user = new User();
		user.id = user.username = username;
		user.password = password;
		user.nick = nick.isEmpty() ? username : nick;
		user.registerTime = now();
		users.put(username, user);
		return user;
	}

	private void seen(User user, Map<String, String> p) {
		user.ip = p.get("ip");
		user.longitude = p.get("longitude");
		user.latitude = p.get("latitude");
		user.loginTime = System.currentTimeMillis();
	}

	private Object register(Map<String, String> p, String u) {
		String password = blank(p.get("password"));
		if (u.isEmpty() || password.isEmpty()) return fail("10006", "用户名和密码不能为空");
		if (users.containsKey(u)) return fail("10004", "该用户已注册");
		seen(newUser(u, password, blank(p.get("nick"))), p);
		Chat.createAccount(u, password);
		return ok(null);
	}

	private Object login(Map<String, String> p, String u) {
		User user = users.get(u);
		if (user == null || !user.password.equals(blank(p.get("password")))) return fail("10002", "用户名或密码错误");
		seen(user, p);
		return ok(user);
	}

	private Object loginExt(Map<String, String> p) {
		String type = blank(p.get("loginType")), openId = blank(p.get("openId"));
		if (openId.isEmpty()) return fail("10006", "缺少openId");
		User user = users.get(external.get(type + ":" + openId));
		if (user == null) {
			String username = ("2".equals(type) ? "wx" : "qq") + (10000 + users.size());
			user = newUser(username, md5("88888888"), blank(p.get("nick")));
			user.sex = blank(p.get("sex")).isEmpty() ? "0" : blank(p.get("sex"));
			user.photoUrl = blank(p.get("photoUrl"));
			external.put(type + ":" + openId, username);
			Chat.createAccount(username, user.password);
		}
		seen(user, p);
		return ok(user);
	}

	private Object sendSmsCode(String phone) {
		if (!phone.matches("\\d{5,15}")) return fail("10005", "手机号错误");
		String code = String.valueOf(100000 + random.nextInt(900000));
		// No text message is sent here, unlike a real SMS code route, which must get the code to
		// the phone: the code is only kept in smsCodes for regCheck to match, and its text is
		// added to smsTexts in memory.
		smsCodes.put(phone, code);
		smsTexts.add(new String[]{phone, "code", "您的验证码是" + code});
		return ok(null);
	}

	private Object regCheck(String phone, String code) {
		if (!phone.matches("\\d{5,15}")) return fail("10005", "手机号错误");
		if (code.isEmpty()) return fail("10018", "验证码为空");
		if (!code.equals(smsCodes.get(phone))) return fail("10019", "验证码错误");
		smsCodes.remove(phone);
		User user = users.get(phone);
		if (user == null) return answer(true, "10003", "新用户", null);
		Map<String, String> info = new LinkedHashMap<>();
		info.put("username", user.username);
		info.put("password", user.password);
		return answer(true, "10001", "用户已注册", info);
	}

	private Object update(Map<String, String> p, String u) {
		User user = users.get(u);
		if (user == null) return fail("10002", "用户不存在");
		if (p.get("nick") != null) user.nick = p.get("nick");
		if (p.get("sex") != null) user.sex = p.get("sex");
		if (p.get("email") != null) user.email = p.get("email");
		if (p.get("telphone") != null) user.telphone = p.get("telphone");
		return ok(null);
	}

	/** Answers the flat avatar record {success, resultCode, url}, not the envelope. */
	private Object upload(String u, byte[] photo) {
		Map<String, Object> m = new LinkedHashMap<>();
		User user = users.get(u);
		m.put("success", user != null && photo != null && photo.length > 0);
		if (user == null) {
			m.put("resultCode", "用户不存在");
		} else if (photo == null || photo.length == 0) {
			m.put("resultCode", "没有收到图片");
		} else {
			String name = "/files/avatar/" + u + "-" + (files.size() + 1) + ".jpg";
			files.put(name, photo);
			user.photoUrl = API + name;
			m.put("resultCode", "上传成功");
			m.put("url", user.photoUrl);
		}
		return m;
	}

	/** The game app reports back: the user is in the app again (state 0), and so is the player at the table. */
	private Object state(String u, String state, String tableId) {
		User user = users.get(u);
		if (user == null) return fail("10002", "用户不存在");
		user.state = toInt(state, 0);
		Table table = tables.get(tableId);
		Player player = table == null ? null : player(table, u);
		if (player != null) {
			player.userstate = 0;
			if (player.joining == 5) player.joining = 0;
			note(members(table), 7, table, u, null);
		}
		return ok(null);
	}

	// ---- contacts ----

	Set<String> friendNames(String u) {
		Set<String> set = friends.get(u);
		return set == null ? Collections.<String>emptySet() : set;
	}

	private List<User> friendsOf(String u) {
		List<User> list = new ArrayList<>();
		for (String name : friendNames(u)) list.add(users.get(name));
		return list;
	}

	private Object addFriend(String u, String friend, String type) {
		if (!users.containsKey(u) || !users.containsKey(friend)) return fail("10002", "用户不存在");
		if (!"1".equals(type)) return fail("10006", "不支持的类型");
		if (!friends.containsKey(u)) friends.put(u, new LinkedHashSet<String>());
		if (!friends.containsKey(friend)) friends.put(friend, new LinkedHashSet<String>());
		friends.get(u).add(friend);
		friends.get(friend).add(u);
		return ok(null);
	}

	private Object queryPlayer(String u, String target) {
		User user = users.get(target);
		if (user == null) return fail("10002", "用户不存在");
		JsonObject o = GSON.toJsonTree(user).getAsJsonObject();
		boolean friend = friendNames(u).contains(target);
		o.addProperty("isFriend", friend);
		o.addProperty("friend", friend);
		o.addProperty("loginTime", user.loginTime);
		List<Map<String, Object>> played = new ArrayList<>();
		for (Game game : games) {
			int count = mySessions(target, game.gameId).size();
			if (count > 0) {
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("gameId", game.gameId);
				m.put("game", game.game);
				m.put("icon", game.icon);
				m.put("packageName", game.packageName);
				m.put("recordcount", count);
				played.add(m);
			}
		}
		o.add("gameRecord", GSON.toJsonTree(played));
		return ok(o);
	}

	private Object playerList(String text) {
		List<User> list = new ArrayList<>();
		if (!text.isEmpty()) {
			for (User user : users.values()) {
				if (user.username.contains(text) || user.nick.contains(text) || user.telphone.contains(text)) list.add(user);
			}
		}
		return ok(list);
	}

	// ---- tables ----

	static Player player(Table table, String username) {
		for (Player player : table.players) {
			if (player.username.equals(username)) return player;
		}
		return null;
	}

	/** The players a table's news goes to: those seated (0) or invited (1). */
	static Set<String> members(Table table) {
		Set<String> set = new LinkedHashSet<>();
		for (Player player : table.players) {
			if (player.joining == 0 || player.joining == 1) set.add(player.username);
		}
		return set;
	}

	private static Set<String> with(Set<String> set, String username) {
		set.add(username);
		return set;
	}

	private Table view(Table table) {
		for (Player player : table.players) {
			User user = users.get(player.username);
			if (user != null) {
				player.nick = user.nick;
				player.photoUrl = user.photoUrl;
			}
		}
		return table;
	}

	private Table open(String tableId) {
		Table table = tables.get(tableId);
		return table == null || table.closed ? null : table;
	}

	/** Sends a joinnote of the given type about username at this table. */
	void note(Collection<String> to, int type, Table table, String username, Map<String, Object> more) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("type", type);
		m.put("tableId", table.tableId);
		if (username != null) m.put("username", username);
		m.put("gameName", table.gameName);
		if (more != null) m.putAll(more);
		sockets.send(to, "joinnote", m);
	}

	private Object tableList(String u) {
		List<Table> list = new ArrayList<>();
		for (Table table : tables.values()) {
			if (!table.closed && player(table, u) != null && !table.hidden.contains(u)) list.add(0, view(table));
		}
		return ok(list);
	}

	private Object queryTables(String city) {
		List<Table> list = new ArrayList<>();
		for (Table table : tables.values()) {
			if (!table.closed && table.type == 1 && (city.isEmpty() || city.equals(table.currCity))) list.add(0, view(table));
		}
		return ok(list);
	}

	private Object createTable(Map<String, String> p, String u) {
		if (!users.containsKey(u)) return fail("10002", "用户不存在");
		Table table = new Table();
		table.tableId = String.valueOf(++nextTable);
		table.tableName = blank(p.get("tableName"));
		table.tableDesc = p.get("tableDesc");
		table.owner = u;
		table.type = toInt(p.get("type"), 0);
		table.game = toInt(p.get("game"), 0);
		table.fraction = blank(p.get("fraction"));
		table.playerMax = toInt(p.get("playerMax"), 0);
		table.playerMin = toInt(p.get("playerMin"), 0);
		table.packageName = blank(p.get("package"));
		Game game = gameOf(table.packageName);
		table.gameName = game == null ? table.packageName : game.game;
		table.createTime = now();
		table.offlinekey = String.valueOf(++nextKey);
		table.groupId = "table" + table.tableId;
		Player owner = new Player();
		owner.username = u;
		table.players.add(owner);
		tables.put(table.tableId, table);
		Chat.createGroup(table.groupId, u);
		return ok(view(table));
	}

	private Object searchTable(String tableId) {
		Table table = open(tableId);
		return table == null ? fail("20001", "牌桌不存在") : ok(view(table));
	}

	private Object joinTable(String tableId, String u) {
		Table table = open(tableId);
		if (table == null) return fail("20001", "牌桌不存在");
		if (!users.containsKey(u)) return fail("10002", "用户不存在");
		Player player = player(table, u);
		if (player != null && player.joining == 0) return ok(null);
		int seated = 0;
		for (Player other : table.players) {
			if (other.joining == 0) seated++;
		}
		if (table.playerMax > 0 && seated >= table.playerMax) return fail("20005", "牌桌已满");
		if (player == null) player = addPlayer(table, u);
		player.joining = 0;
		player.userstate = 0;
		table.hidden.remove(u);
		Chat.addGroupMember(table.groupId, u);
		note(with(members(table), u), 1, table, u, null);
		return ok(null);
	}

	private Player addPlayer(Table table, String u) {
		Player player = new Player();
		player.username = u;
		for (Player other : table.players) player.position = Math.max(player.position, other.position + 1);
		table.players.add(player);
		return player;
	}

	private Object quitTable(String tableId, String u) {
		Table table = open(tableId);
		Player player = table == null ? null : player(table, u);
		if (player == null) return fail("20003", "你不在该牌桌中");
		player.joining = 3;
		player.userstate = 0;
		Chat.removeGroupMember(table.groupId, u);
		if (u.equals(table.owner)) {
			for (Player other : table.players) {
				if (other.joining == 0) {
					table.owner = other.username;
					Map<String, Object> m = new LinkedHashMap<>();
					m.put("tableId", table.tableId);
					m.put("newOwner", table.owner);
					sockets.send(members(table), "ownerchange", m);
					break;
				}
			}
		}
		note(with(members(table), u), 2, table, u, null);
		return ok(null);
	}

	private Object deleteTable(String tableId, String u) {
		Table table = open(tableId);
		if (table == null) return fail("20001", "牌桌不存在");
		if (!u.equals(table.owner)) return fail("20002", "只有房主才能解散牌桌");
		table.closed = true;
		Chat.destroyGroup(table.groupId);
		Set<String> all = new LinkedHashSet<>();
		for (Player player : table.players) all.add(player.username);
		note(all, 4, table, null, null);
		return ok(null);
	}

	private Object begin(String tableId, String u) {
		Table table = open(tableId);
		if (table == null) return fail("20001", "牌桌不存在");
		if (!u.equals(table.owner)) return fail("20004", "只有房主才能开始游戏");
		List<Player> seated = new ArrayList<>();
		for (Player player : table.players) {
			if (player.joining == 0) seated.add(player);
		}
		if (seated.size() < 2) return fail("20006", "至少需要两名玩家");
		seated.sort((a, b) -> a.position - b.position);
		for (int i = 0; i < seated.size(); i++) {
			Player player = seated.get(i);
			player.userstate = 3;
			User user = users.get(player.username);
			if (user != null) user.state = 3;
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("startBy", u);
			m.put("offlinekey", table.offlinekey);
			m.put("ishost", player.username.equals(u));
			m.put("started", seated.size());
			m.put("position", i);
			note(Collections.singleton(player.username), 3, table, player.username, m);
		}
		return ok(null);
	}

	private Object updateTable(Map<String, String> p) {
		Table table = open(blank(p.get("tableId")));
		if (table == null) return fail("20001", "牌桌不存在");
		if (p.get("tableName") != null) table.tableName = p.get("tableName");
		if (p.get("tableDesc") != null) table.tableDesc = p.get("tableDesc");
		if (p.get("currCity") != null) table.currCity = p.get("currCity");
		if (p.get("longitude") != null) table.longitude = p.get("longitude");
		if (p.get("latitude") != null) table.latitude = p.get("latitude");
		if (p.get("type") != null) table.type = toInt(p.get("type"), table.type);
		if (p.get("fraction") != null) table.fraction = p.get("fraction");
		return ok(null);
	}

	private Object hideTable(String tableId, String u, String state) {
		Table table = tables.get(tableId);
		if (table == null) return fail("20001", "牌桌不存在");
		if (player(table, u) == null) return fail("20003", "你不在该牌桌中");
		if ("5".equals(state)) table.hidden.add(u);
		return ok(null);
	}

	// ---- socket events: the sender is the user its socket announced in monitor, or the one a test acts as ----

	synchronized void invite(Map<String, Object> m) {
		String invitee = str(m.get("inviteuser")), inviter = str(m.get("username"));
		Table table = open(str(m.get("tableId")));
		if (table == null || !users.containsKey(invitee)) return;
		Player player = player(table, invitee);
		boolean busy = users.get(invitee).state == 3;
		for (Table other : tables.values()) {
			Player there = other == table || other.closed ? null : player(other, invitee);
			if (there != null && there.joining == 0) busy = true;
		}
		Map<String, Object> resp = new LinkedHashMap<>();
		resp.put("tableId", table.tableId);
		resp.put("inviteuser", invitee);
		resp.put("state", busy ? 0 : 1);
		sockets.send(Collections.singleton(inviter), "inviteResp", resp);
		if (busy || player != null && player.joining == 0) return;
		if (player == null) player = addPlayer(table, invitee);
		player.joining = 1;
		final long at = player.invitedAt = System.currentTimeMillis();
		table.hidden.remove(invitee);
		Map<String, Object> more = new LinkedHashMap<>();
		more.put("inviteBy", inviter);
		note(with(members(table), invitee), 0, table, invitee, more);
		final Player invited = player;
		final Table t = table;
		sockets.later(new Runnable() {
			@Override
			public void run() {
				synchronized (Backend.this) {
					if (invited.joining == 1 && invited.invitedAt == at && !t.closed) {
						invited.joining = 2;
						Map<String, Object> e = new LinkedHashMap<>();
						e.put("tableId", t.tableId);
						e.put("username", invited.username);
						sockets.send(with(members(t), invited.username), "exprieJoin", e);
					}
				}
			}
		});
	}

	synchronized void refuse(Map<String, Object> m) {
		String u = str(m.get("username"));
		Table table = open(str(m.get("tableId")));
		Player player = table == null ? null : player(table, u);
		if (player == null) return;
		player.joining = 6;
		note(with(members(table), u), 5, table, u, null);
	}

	synchronized void kick(Map<String, Object> m) {
		String victim = str(m.get("username"));
		Table table = open(str(m.get("tableId")));
		Player player = table == null ? null : player(table, victim);
		if (player == null || !table.owner.equals(str(m.get("kicked")))) return;
		Set<String> to = with(members(table), victim);
		table.players.remove(player);
		Chat.kickGroupMember(table.groupId, victim);
		note(to, 6, table, victim, null);
	}

	static String str(Object o) {
		return o == null ? "" : String.valueOf(o);
	}

	// ---- games and their records ----

	Game gameOf(String packageName) {
		for (Game game : games) {
			if (game.packageName.equals(packageName)) return game;
		}
		return null;
	}

	private Game gameById(int gameId) {
		for (Game game : games) {
			if (game.gameId == gameId) return game;
		}
		return null;
	}

	/** A finished game's hands and scores, posted in the game app's place: {offlinekey, dtime?, hands:[[{username, wincoin, pai1, pai2, paigg}]]}. */
	synchronized Object results(String json) {
		Session posted = GSON.fromJson(json, Session.class);
		if (posted == null || posted.hands == null || posted.hands.isEmpty()) return fail("10006", "没有牌局数据");
		Session session = sessions.get(blank(posted.offlinekey));
		if (session == null) {
			Table table = null;
			for (Table t : tables.values()) {
				if (t.offlinekey.equals(blank(posted.offlinekey))) table = t;
			}
			if (table == null) return fail("10014", "没有这个牌局: " + posted.offlinekey);
			session = new Session();
			session.offlinekey = table.offlinekey;
			session.tableId = table.tableId;
			session.tableName = table.tableName;
			session.owner = table.owner;
			Game game = gameOf(table.packageName);
			session.gameId = game == null ? table.game : game.gameId;
			session.dtime = posted.dtime == null ? now() : posted.dtime;
			sessions.put(session.offlinekey, session);
			table.offlinekey = String.valueOf(++nextKey);     // the table's next game gets a key of its own
		}
		session.hands.addAll(posted.hands);
		return ok(session.offlinekey);
	}

	private static double net(Session session, String u) {
		double sum = 0;
		for (List<Hand> hand : session.hands) {
			for (Hand h : hand) {
				if (u.equals(h.username)) sum += h.wincoin;
			}
		}
		return sum;
	}

	private static boolean played(Session session, String u) {
		for (List<Hand> hand : session.hands) {
			for (Hand h : hand) {
				if (u.equals(h.username)) return true;
			}
		}
		return false;
	}

	/** The user's sessions of one game (gameId -1: any), newest last. */
	private List<Session> mySessions(String u, int gameId) {
		List<Session> list = new ArrayList<>();
		for (Session session : sessions.values()) {
			if ((gameId == -1 || session.gameId == gameId) && played(session, u)) list.add(session);
		}
		return list;
	}

	private Object gameRecord(String u) {
		List<Session> mine = mySessions(u, -1);
		if (mine.isEmpty()) return answer(true, "10000", "暂无游戏记录", null);
		int gameId = mine.get(mine.size() - 1).gameId;
		JsonObject o = GSON.toJsonTree(gameById(gameId) == null ? new Game() : gameById(gameId)).getAsJsonObject();
		o.addProperty("gameId", gameId);
		double win = 0;
		List<Session> ofGame = mySessions(u, gameId);
		for (Session session : ofGame) win += net(session, u);
		o.addProperty("win", win);
		o.addProperty("recordcount", ofGame.size());
		return ok(o);
	}

	private Object winCoin(String u) {
		List<Session> mine = mySessions(u, -1);
		double max = 0;
		int won = 0;
		for (Session session : mine) {
			double net = net(session, u);
			max = Math.max(max, net);
			if (net > 0) won++;
		}
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("recordcount", mine.size());
		m.put("maxwin", max / 100.0);
		m.put("rate", (mine.isEmpty() ? 0 : Math.round(won * 100.0 / mine.size())) + "%");
		return ok(m);
	}

	private Object booksTotal(String u, String month, int gameId) {
		double win = 0, lose = 0;
		List<Map<String, Object>> items = new ArrayList<>();
		for (Session session : mySessions(u, gameId)) {
			if (month.length() < 7 || !session.dtime.startsWith(month.substring(0, 7))) continue;
			double net = net(session, u);
			if (net > 0) win += net; else lose -= net;
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("offlinekey", session.offlinekey);
			m.put("dtime", session.dtime);
			m.put("tableName", session.tableName);
			m.put("owner", session.owner);
			m.put("wincoin", net);
			m.put("hands", session.hands.size());
			items.add(0, m);
		}
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("win", win);
		m.put("lose", lose);
		m.put("total", win - lose);
		m.put("gameInfoList", items);
		return ok(m);
	}

	private String nick(String u) {
		return users.containsKey(u) ? users.get(u).nick : u;
	}

	private Object tableTotal(String key) {
		Session session = sessions.get(key);
		if (session == null) return fail("10014", "没有这个牌局");
		Map<String, Double> nets = new LinkedHashMap<>();
		for (List<Hand> hand : session.hands) {
			for (Hand h : hand) nets.put(h.username, (nets.containsKey(h.username) ? nets.get(h.username) : 0) + h.wincoin);
		}
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map.Entry<String, Double> e : nets.entrySet()) {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("uid", e.getKey());
			m.put("owner", e.getKey());
			m.put("nick", nick(e.getKey()));
			m.put("wincoin", e.getValue());
			m.put("offlinekey", Long.parseLong(session.offlinekey));
			m.put("dtime", session.dtime);
			m.put("offlineflag", 0);
			list.add(m);
		}
		return ok(list);
	}

	private Object tableDetail(String key) {
		Session session = sessions.get(key);
		if (session == null) return fail("10014", "没有这个牌局");
		List<List<Map<String, Object>>> list = new ArrayList<>();
		for (int i = 0; i < session.hands.size(); i++) {
			List<Map<String, Object>> row = new ArrayList<>();
			for (Hand h : session.hands.get(i)) {
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("uid", h.username);
				m.put("owner", h.username);
				m.put("nick", nick(h.username));
				m.put("senum", String.valueOf(i + 1));
				m.put("wincoin", h.wincoin);
				m.put("pai1", h.pai1);
				m.put("pai2", h.pai2);
				m.put("paigg", h.paigg);
				m.put("offlinekey", session.offlinekey);
				m.put("dtime", session.dtime);
				row.add(m);
			}
			list.add(row);
		}
		return ok(list);
	}

	private Object suggest(String u, String text) {
		if (u.isEmpty() || text.isEmpty()) return fail("10006", "建议不能为空");
		suggestions.add(new String[]{u, text, now()});
		return ok(null);
	}
}
