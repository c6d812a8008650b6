// Stand-in for the game's pay and push server, which can't be had here: a small working one on the JDK's HTTPS server,
// with the default SSLContext (the key in javax.net.ssl.keyStore).
// POST /service/pay/<channel> {"serverid","channel","amount","openid"} makes a new order: {"ret":"0","msg":…,"cpOrderId":…}.
// POST /service/push/<UserType> {"title","content"} queues a message; GET /service/push/<UserType> answers the queued ones.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {

	private static final String PAY = "/service/pay/";
	private static final String PUSH = "/service/push/";

	private final HttpsServer server;
	private final List<JSONObject> orders = new ArrayList<>();
	private final Map<String, JSONArray> messages = new HashMap<>();
	private int counter;

	public GameServer(String host, int port) throws IOException, NoSuchAlgorithmException {
		server = HttpsServer.create(new InetSocketAddress(host, port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext(PAY, this::pay);
		server.createContext(PUSH, this::push);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The orders made so far, each the request's fields with its cpOrderId. */
	public synchronized List<JSONObject> getOrders() {
		return new ArrayList<>(orders);
	}

	private synchronized void pay(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			reply(exchange, 405, "");
			return;
		}
		try {
			JSONObject order = new JSONObject(body(exchange));
			String id = order.getString("serverid") + "-" + order.getString("openid") + "-" + (++counter);
			orders.add(order.put("cpOrderId", id));
			reply(exchange, 200, new JSONObject().put("ret", "0").put("msg", "order made").put("cpOrderId", id).toString());
		} catch (JSONException e) {
			reply(exchange, 400, "{\"ret\":\"1\"}");
		}
	}

	private synchronized void push(HttpExchange exchange) throws IOException {
		String userType = exchange.getRequestURI().getPath().substring(PUSH.length());
		JSONArray queued = messages.computeIfAbsent(userType, k -> new JSONArray());
		if ("GET".equals(exchange.getRequestMethod())) {
			reply(exchange, 200, queued.toString());
			return;
		}
		try {
			JSONObject in = new JSONObject(body(exchange));
			queued.put(new JSONObject().put("title", in.getString("title")).put("content", in.getString("content")));
			reply(exchange, 200, "{\"ret\":\"0\"}");
		} catch (JSONException e) {
			reply(exchange, 400, "{\"ret\":\"1\"}");
		}
	}

	private static String body(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void reply(HttpExchange exchange, int code, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
