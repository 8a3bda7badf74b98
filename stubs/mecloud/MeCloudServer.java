/*
 * Stand-in for the back-end REST server, which can't be had here: a small in-memory
 * server on 127.0.0.1 that answers the paths the library calls under /1.0/.
 * Tests start it in-process; main(args) starts it alone on the port args[0].
 */
package mecloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MeCloudServer {

	private final Map<String, Map<String, JSONObject>> classes = new HashMap<String, Map<String, JSONObject>>();
	private final HttpServer server;

	public MeCloudServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/1.0/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		MeCloudServer s = new MeCloudServer(Integer.parseInt(args[0]));
		System.out.println("MeCloudServer on http://127.0.0.1:" + s.getPort() + "/");
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0)
					params.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		for (int b; (b = in.read()) >= 0;)
			text.write(b);
		JSONObject body = text.size() == 0 ? new JSONObject() : JSON.parseObject(text.toString("UTF-8"));

		Object answer = answer(ex.getRequestMethod(), ex.getRequestURI().getPath().substring("/1.0/".length()).split("/"), params, body);
		if (answer == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			byte[] bytes = JSON.toJSONString(answer).getBytes("UTF-8");
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			ex.sendResponseHeaders(200, bytes.length);
			ex.getResponseBody().write(bytes);
		}
		ex.close();
	}

	private Object answer(String method, String[] path, Map<String, String> params, JSONObject body) {
		if (path[0].equals("classes") && path.length == 2) {
			if (method.equals("POST"))
				return show(write(path[1], null, body));
			if (method.equals("GET"))
				return result(true, find(path[1], JSON.parseObject(params.containsKey("json") ? params.get("json") : "{}")));
		} else if (path[0].equals("classes") && path.length == 3) {
			JSONObject object = table(path[1]).get(path[2]);
			if (method.equals("DELETE")) {
				table(path[1]).remove(path[2]);
				return new JSONObject();
			}
			if (method.equals("GET"))
				return object == null ? result(false, notFound()) : result(true, show(object));
			if (method.equals("PUT"))
				return object == null ? notFound() : show(write(path[1], object, body));
		} else if (path[0].equals("user") && path.length == 2) {
			String username = method.equals("GET") ? params.get("username") : body.getString("username");
			String password = method.equals("GET") ? params.get("password") : body.getString("password");
			JSONObject user = findUser(username);
			if (path[1].equals("loginWithoutPwd") && method.equals("POST"))
				return show(write("_User", user, body));
			if (username == null)
				return error(200, "Username is missing or empty.");
			if (password == null)
				return error(201, "Password is missing or empty.");
			if (path[1].equals("signUp") && method.equals("POST"))
				return user != null ? error(202, "Username has already been taken.") : show(write("_User", null, body));
			if (path[1].equals("login") && method.equals("GET"))
				return user == null || !password.equals(user.getString("password")) ? error(203, "Invalid username or password.") : show(user);
		}
		return null;
	}

	private Map<String, JSONObject> table(String className) {
		if (!classes.containsKey(className))
			classes.put(className, new LinkedHashMap<String, JSONObject>());
		return classes.get(className);
	}

	private JSONObject findUser(String username) {
		for (JSONObject user : table("_User").values())
			if (username != null && username.equals(user.getString("username")))
				return user;
		return null;
	}

	/** Creates (object null) or updates an object: plain keys, then $set, then $inc. */
	private JSONObject write(String className, JSONObject object, JSONObject body) {
		String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS"));
		if (object == null) {
			object = new JSONObject();
			object.put("_id", UUID.randomUUID().toString().replace("-", ""));
			object.put("createAt", now);
			table(className).put(object.getString("_id"), object);
		}
		object.put("updateAt", now);
		for (Map.Entry<String, Object> e : body.entrySet())
			if (!e.getKey().startsWith("$"))
				set(object, e.getKey(), e.getValue());
		JSONObject fields = body.getJSONObject("$set");
		if (fields != null)
			for (Map.Entry<String, Object> e : fields.entrySet())
				set(object, e.getKey(), e.getValue());
		fields = body.getJSONObject("$inc");
		if (fields != null)
			for (Map.Entry<String, Object> e : fields.entrySet()) {
				Object old = object.containsKey(e.getKey()) ? object.get(e.getKey()) : 0;
				object.put(e.getKey(), new BigDecimal(old.toString()).add(new BigDecimal(e.getValue().toString())));
			}
		return object;
	}

	private void set(JSONObject object, String key, Object value) {
		if (!isPointer(value)) {
			object.put(key, value);
			return;
		}
		JSONObject pointer = (JSONObject) value;
		String className = pointer.getString("_class");
		JSONObject content = pointer.containsKey("_content") ? pointer.getJSONObject("_content") : new JSONObject();
		JSONObject related = write(className, pointer.containsKey("_id") ? table(className).get(pointer.getString("_id")) : null, content);
		JSONObject stored = new JSONObject();
		stored.put("_type", "pointer");
		stored.put("_class", className);
		stored.put("_id", related.getString("_id"));
		object.put(key, stored);
	}

	/** An object as answered: no password, each pointer with the related object as _content. */
	private JSONObject show(JSONObject object) {
		JSONObject shown = new JSONObject();
		for (Map.Entry<String, Object> e : object.entrySet()) {
			Object value = e.getValue();
			if (isPointer(value)) {
				JSONObject pointer = (JSONObject) value;
				JSONObject related = table(pointer.getString("_class")).get(pointer.getString("_id"));
				value = pointer.clone();
				if (related != null)
					((JSONObject) value).put("_content", show(related));
			}
			if (!e.getKey().equals("password"))
				shown.put(e.getKey(), value);
		}
		return shown;
	}

	private JSONArray find(String className, JSONObject query) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject object : table(className).values()) {
			boolean keep = true;
			for (Map.Entry<String, Object> q : query.entrySet()) {
				Object field = object.get(q.getKey());
				if (isNear(q.getValue()))
					keep &= field instanceof JSONArray && ((JSONArray) field).size() == 2;
				else
					keep &= JSON.toJSONString(q.getValue()).equals(JSON.toJSONString(field));
			}
			if (keep)
				found.add(object);
		}
		for (final Map.Entry<String, Object> q : query.entrySet()) {
			if (isNear(q.getValue())) {
				final JSONArray near = ((JSONObject) q.getValue()).getJSONArray("$near");
				found.sort((a, b) -> Double.compare(distance(a.getJSONArray(q.getKey()), near), distance(b.getJSONArray(q.getKey()), near)));
			}
		}
		JSONArray shown = new JSONArray();
		for (JSONObject object : found)
			shown.add(show(object));
		return shown;
	}

	private static boolean isPointer(Object value) {
		return value instanceof JSONObject && "pointer".equals(((JSONObject) value).getString("_type"));
	}

	private static boolean isNear(Object value) {
		return value instanceof JSONObject && ((JSONObject) value).containsKey("$near");
	}

	private static double distance(JSONArray a, JSONArray b) {
		return Math.hypot(a.getDoubleValue(0) - b.getDoubleValue(0), a.getDoubleValue(1) - b.getDoubleValue(1));
	}

	private static JSONObject result(boolean result, Object param) {
		JSONObject answer = new JSONObject();
		answer.put("result", result);
		answer.put("param", param);
		return answer;
	}

	private static JSONObject notFound() {
		return error(101, "Object not found.");
	}

	private static JSONObject error(int code, String msg) {
		JSONObject error = new JSONObject();
		error.put("errCode", code);
		error.put("errMsg", msg);
		return error;
	}

}
