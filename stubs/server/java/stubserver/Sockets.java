// Stands in for the app's backend socket.io server (socket.example:8089), on netty-socketio.
package stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.corundumstudio.socketio.protocol.Packet;
import com.corundumstudio.socketio.protocol.PacketType;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Binds sockets to the user named in monitor, hands the app's events to Backend and delivers events to users. */
class Sockets {
	/** Seconds an invitation waits for /table/join before exprieJoin; -Dstubserver.inviteSeconds changes it. */
	static final long INVITE_SECONDS = Long.getLong("stubserver.inviteSeconds", 120);

	private final Backend backend;
	private final Map<String, Set<SocketIOClient>> clients = new HashMap<>();
	/** Every event sent to a user, as "event json", whether or not a socket of theirs was open. */
	final Map<String, List<String>> received = new HashMap<>();
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(StubServer.DAEMON);
	SocketIOServer server;

	Sockets(Backend backend) {
		this.backend = backend;
		backend.sockets = this;
	}

	void start() {
		Configuration config = new Configuration();
		config.setHostname(StubServer.ADDRESS);
		config.setPort(8089);
		config.getSocketConfig().setReuseAddress(true);
		server = new SocketIOServer(config);
		server.addEventListener("monitor", Object.class, (client, data, ack) -> monitor(client, map(data)));
		server.addEventListener("invite", Object.class, (client, data, ack) -> backend.invite(map(data)));
		server.addEventListener("refuseInvite", Object.class, (client, data, ack) -> backend.refuse(map(data)));
		server.addEventListener("kicking", Object.class, (client, data, ack) -> backend.kick(map(data)));
		server.addDisconnectListener(this::gone);
		server.addPingListener(client -> freePolls(client, 100));
		server.start();
	}

	void stop() {
		timer.shutdownNow();
		if (server != null) server.stop();
	}

	/**
	 * netty-socketio answers a websocket probe with one noop on the polling transport, so a poll the client sends
	 * after it and before it pauses polling would wait forever and the upgrade stall. As engine.io's own server
	 * does, a noop goes to polling every 100 ms until the client has moved (at most that many times).
	 */
	private void freePolls(SocketIOClient client, int times) {
		if (times > 0 && client.isChannelOpen() && client.getTransport() == Transport.POLLING) {
			client.send(new Packet(PacketType.NOOP));
			timer.schedule(() -> freePolls(client, times - 1), 100, TimeUnit.MILLISECONDS);
		}
	}

	/** The app sends one string of JSON text; a test client may send an object. */
	static Map<String, Object> map(Object data) {
		if (data instanceof Map) return new LinkedHashMap<>((Map<String, Object>) data);
		Map<String, Object> m = data == null ? null : Backend.GSON.fromJson(String.valueOf(data), new TypeToken<Map<String, Object>>() {}.getType());
		return m == null ? new LinkedHashMap<String, Object>() : m;
	}

	/** Handles an event as if the user's socket had sent it (StubServer.emit). */
	void event(String event, Map<String, Object> m) {
		switch (event) {
			case "invite": backend.invite(m); break;
			case "refuseInvite": backend.refuse(m); break;
			case "kicking": backend.kick(m); break;
			default: throw new IllegalArgumentException("the app sends no event " + event);
		}
	}

	private void monitor(SocketIOClient client, Map<String, Object> m) {
		String u = Backend.str(m.get("username"));
		synchronized (backend) {
			String old = client.get("user");
			if (u.isEmpty() || u.equals(old)) return;
			if (old != null) gone(client);
			client.set("user", u);
			if (!clients.containsKey(u)) clients.put(u, new LinkedHashSet<SocketIOClient>());
			clients.get(u).add(client);
			Backend.User user = backend.users.get(u);
			if (clients.get(u).size() == 1 && user != null) {
				if (user.state == 4) user.state = 0;
				lineState(u, 1);
			}
		}
	}

	private void gone(SocketIOClient client) {
		synchronized (backend) {
			String u = client.get("user");
			Set<SocketIOClient> set = u == null ? null : clients.get(u);
			if (set == null || !set.remove(client) || !set.isEmpty()) return;
			clients.remove(u);
			Backend.User user = backend.users.get(u);
			if (user != null && user.state != 3) user.state = 4;
			lineState(u, 0);
		}
	}

	private void lineState(String u, int state) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("username", u);
		m.put("state", state);
		send(backend.friendNames(u), "linestate", m);
	}

	/** Sends the event with one argument, the message as JSON text, to every socket of each user. */
	void send(Collection<String> users, String event, Map<String, Object> message) {
		String json = Backend.GSON.toJson(message);
		synchronized (backend) {
			for (String u : users) {
				if (!received.containsKey(u)) received.put(u, new ArrayList<String>());
				received.get(u).add(event + " " + json);
				Set<SocketIOClient> set = clients.get(u);
				for (SocketIOClient client : set == null ? Collections.<SocketIOClient>emptySet() : set) client.sendEvent(event, json);
			}
		}
	}

	void later(Runnable task) {
		timer.schedule(task, INVITE_SECONDS, TimeUnit.SECONDS);
	}
}
