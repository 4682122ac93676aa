// Stands in for WeChat's API server, api.weixin.qq.com over HTTPS (port 443): the sign-in code the WeChat client
// stand-in (stubs/java/com/tencent/mm/sdk) asks for, and the two calls the app makes with it (token, user info).
package stubserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** The accounts the client stand-in signed in, the codes issued to them (each good once) and their tokens. */
class WeChat {
	/** The self-signed key and certificate for api.weixin.qq.com; surefire's argLine makes it the tests' trust store. */
	static final String KEYSTORE = "stubs/wechat-tls.p12";
	static final String PASSWORD = "changeit";

	private final Map<String, Map<String, Object>> accounts = new HashMap<>();  // openid -> profile
	private final Map<String, String> codes = new HashMap<>();                  // unused code -> openid
	private final Map<String, String> tokens = new HashMap<>();                 // access_token -> openid

	/** An HTTPS server on address:443 answering WeChat's routes; not yet started. */
	static HttpsServer create(String address) throws IOException {
		try {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(KEYSTORE)) {
				keys.load(in, PASSWORD.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, PASSWORD.toCharArray());
			// the first provider's TLS: under Robolectric that is Conscrypt, whose EC classes the JDK's TLS cannot use
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);
			HttpsServer server = HttpsServer.create(new InetSocketAddress(address, 443), 50);
			server.setHttpsConfigurator(new HttpsConfigurator(tls));
			WeChat weChat = new WeChat();
			server.createContext("/", ex -> {
				Map<String, String> p = StubServer.params(ex, StubServer.readAll(ex.getRequestBody()));
				Object answer = weChat.route(ex.getRequestURI().getPath(), p);
				StubServer.send(ex, 200, "application/json; charset=utf-8", Backend.GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
			});
			server.setExecutor(Executors.newCachedThreadPool(StubServer.DAEMON));
			return server;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	synchronized Map<String, Object> route(String path, Map<String, String> p) {
		switch (path) {
			case "/stub/code": return code(p);
			case "/sns/oauth2/access_token": return token(Backend.blank(p.get("code")));
			case "/sns/userinfo": return userInfo(Backend.blank(p.get("access_token")), Backend.blank(p.get("openid")));
			default: return error(40066, "invalid url");
		}
	}

	/** The client stand-in's sign-in: keeps the account (openid, unionid, nickname, sex, headimgurl) and answers a new code. */
	private Map<String, Object> code(Map<String, String> p) {
		String openid = Backend.blank(p.get("openid"));
		if (openid.isEmpty()) return error(40003, "invalid openid");
		Map<String, Object> account = new LinkedHashMap<>();
		account.put("openid", openid);
		account.put("nickname", Backend.blank(p.get("nickname")));
		account.put("sex", Backend.toInt(p.get("sex"), 0));
		account.put("headimgurl", Backend.blank(p.get("headimgurl")));
		account.put("unionid", Backend.blank(p.get("unionid")));
		account.put("scope", Backend.blank(p.get("scope")));
		accounts.put(openid, account);
		String code = UUID.randomUUID().toString().replace("-", "");
		codes.put(code, openid);
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("code", code);
		return m;
	}

	private Map<String, Object> token(String code) {
		String openid = codes.remove(code);
		if (openid == null) return error(40029, "invalid code");
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, openid);
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("access_token", token);
		m.put("expires_in", 7200);
		m.put("refresh_token", UUID.randomUUID().toString().replace("-", ""));
		m.put("openid", openid);
		m.put("scope", accounts.get(openid).get("scope"));
		m.put("unionid", accounts.get(openid).get("unionid"));
		return m;
	}

	private Map<String, Object> userInfo(String token, String openid) {
		if (!tokens.containsKey(token)) return error(40001, "invalid access_token");
		if (!tokens.get(token).equals(openid)) return error(40003, "invalid openid");
		Map<String, Object> m = new LinkedHashMap<>(accounts.get(openid));
		m.remove("unionid");
		m.remove("scope");
		return m;
	}

	private static Map<String, Object> error(int code, String text) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("errcode", code);
		m.put("errmsg", text);
		return m;
	}
}
