/*
 * Stand-in (test scope) for the app's servers, which don't exist here: the OAuth login page and
 * account centre (login.service.example), the REST API (api.service.example), the SOAP data
 * service with its push and file-upload endpoints (data.service.example). One HTTP server on
 * 127.0.0.1, in memory, seeded from stubs/seed/*.json; stubs/hosts maps the host names here.
 * Each area's calls live in a class of this package that registers them (see MODULES).
 * Alone: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.server.StubServer
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StubServer {

	/** The classes whose static register(StubServer) adds the calls of an area. */
	private static final String[] MODULES = { "stubs.server.LoginApi", "stubs.server.RegisterApi", "stubs.server.ClassApi", "stubs.server.InfoApi", "stubs.server.IntegralApi", "stubs.server.ExamApi", "stubs.server.WorkApi", "stubs.server.NewsApi", "stubs.server.AccountApi", "stubs.server.ChatApi" };

	public static final String DATA = "http://data.service.example/";
	public static final String LOGIN = "http://login.service.example/";
	public static final String API = "http://api.service.example/";

	public interface Handler {
		Object handle(Call c) throws Exception;
	}

	/** A refusal: SOAP Boo=false, REST success=false, with this message. */
	public static class Fail extends RuntimeException {
		public Fail(String message) {
			super(message);
		}
	}

	/** A reply body sent as it is, for the calls whose reply has no envelope. */
	public static class Raw {
		final String body;
		final String type;
		final byte[] bytes;

		public Raw(String body, String type) {
			this.body = body;
			this.type = type;
			this.bytes = body.getBytes(StandardCharsets.UTF_8);
		}

		public Raw(byte[] bytes, String type) {
			this.body = "";
			this.type = type;
			this.bytes = bytes;
		}
	}

	/** One request: its parameters (query and form), arrays of a SOAP call, and the raw body. */
	public class Call {
		public final String path;
		public final Map<String, String> params = new LinkedHashMap<String, String>();
		public final Map<String, List<String>> arrays = new HashMap<String, List<String>>();
		public byte[] body = new byte[0];

		Call(String path) {
			this.path = path;
		}

		public String p(String name) {
			return params.get(name);
		}

		public int i(String name) {
			String v = params.get(name);
			return v == null || v.isEmpty() ? 0 : Integer.parseInt(v);
		}

		/** The user whose access token the call carries; an unknown token is refused. */
		public JsonObject user() {
			return user(params.containsKey("accesstoken") ? "accesstoken" : "access_token");
		}

		/** The same, for a call that names its token tokenParam. */
		public JsonObject user(String tokenParam) {
			JsonObject u = userByToken(params.get(tokenParam));
			if (u == null) {
				throw new Fail("登录已失效，请重新登录");
			}
			return u;
		}

		public String userId() {
			return str(user(), "PersonalID");
		}
	}

	private static StubServer sInstance;

	private HttpServer mHttp;
	private final Map<String, Handler> mSoap = new HashMap<String, Handler>();
	private final Map<String, Handler> mRest = new HashMap<String, Handler>();
	private final Map<String, Handler> mAccount = new HashMap<String, Handler>();
	private final Map<String, Handler> mPages = new HashMap<String, Handler>();
	private final Map<String, JsonArray> mTables = new HashMap<String, JsonArray>();
	private final Map<String, String> mTokens = new HashMap<String, String>();
	private final Map<String, byte[]> mFiles = new HashMap<String, byte[]>();
	private final File mSeedDir;
	private final Gson mGson = new Gson();

	public StubServer(File seedDir) {
		mSeedDir = seedDir;
		for (String module : MODULES) {
			try {
				Class.forName(module).getMethod("register", StubServer.class).invoke(null, this);
			} catch (Exception e) {
				throw new RuntimeException(module, e);
			}
		}
		reset();
	}

	/** Starts the server on port 80 once for this JVM and brings its store back to the seed. */
	public static synchronized StubServer start() {
		if (sInstance == null) {
			sInstance = new StubServer(seedDir());
			sInstance.listen(80);
		}
		sInstance.reset();
		return sInstance;
	}

	/** A file of the seed folder, such as the default photo. */
	public byte[] seedFile(String name) {
		try {
			return Files.readAllBytes(new File(mSeedDir, name).toPath());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static void main(String[] args) throws Exception {
		new StubServer(seedDir()).listen(args.length > 0 ? Integer.parseInt(args[0]) : 80);
		System.out.println("stand-in server listening on 127.0.0.1");
	}

	private static File seedDir() {
		File dir = new File("stubs/seed");
		return dir.isDirectory() ? dir : new File(System.getProperty("user.dir"), "../stubs/seed");
	}

	public void listen(int port) {
		try {
			mHttp = HttpServer.create(new InetSocketAddress(System.getProperty("stub.ip", "127.0.0.1"), port), 50);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		mHttp.setExecutor(Executors.newCachedThreadPool());
		mHttp.createContext("/", this::serve);
		mHttp.start();
	}

	/** Forgets everything stored since and loads the seed again. */
	public synchronized void reset() {
		mTables.clear();
		mTokens.clear();
		mFiles.clear();
		File[] files = mSeedDir.listFiles();
		if (files == null) {
			throw new RuntimeException("no seed in " + mSeedDir.getAbsolutePath());
		}
		java.util.Arrays.sort(files);
		for (File f : files) {
			if (!f.getName().endsWith(".json")) {
				continue;
			}
			try {
				JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
				for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
					table(e.getKey()).addAll(e.getValue().getAsJsonArray());
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	// ---- registration ----

	public void soap(String service, String op, Handler h) {
		mSoap.put(service + "/" + op, h);
	}

	public void rest(String service, String op, Handler h) {
		mRest.put(service + "/" + op, h);
	}

	public void account(String op, Handler h) {
		mAccount.put(op, h);
	}

	public void page(String path, Handler h) {
		mPages.put(path, h);
	}

	// ---- store ----

	public synchronized JsonArray table(String name) {
		JsonArray t = mTables.get(name);
		if (t == null) {
			t = new JsonArray();
			mTables.put(name, t);
		}
		return t;
	}

	public synchronized List<JsonObject> where(String table, String key, String value) {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonElement e : table(table)) {
			JsonObject o = e.getAsJsonObject();
			if (value == null || value.equals(str(o, key))) {
				rows.add(o);
			}
		}
		return rows;
	}

	public JsonObject find(String table, String key, String value) {
		List<JsonObject> rows = where(table, key, value);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** The rows whose key1 holds value1 (any, when null) and whose key2 holds value2. */
	public List<JsonObject> where(String table, String key1, String value1, String key2, String value2) {
		List<JsonObject> rows = where(table, key1, value1);
		rows.removeIf(o -> !str(o, key2).equals(value2));
		return rows;
	}

	public JsonObject find(String table, String key1, String value1, String key2, String value2) {
		List<JsonObject> rows = where(table, key1, value1, key2, value2);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** One more than the highest number under key in the table, 1 when there is none. */
	public synchronized int nextId(String table, String key) {
		int max = 0;
		for (JsonElement e : table(table)) {
			try {
				max = Math.max(max, Integer.parseInt(str(e.getAsJsonObject(), key)));
			} catch (NumberFormatException x) {
				// an id that is not a number takes no part in the next one
			}
		}
		return max + 1;
	}

	/** The rows newest (highest key) first, those below the cursor when there is one (above 0), at most top of them. */
	public static List<JsonObject> newest(List<JsonObject> rows, String key, int before, int top) {
		List<JsonObject> out = new ArrayList<JsonObject>(rows);
		out.removeIf(o -> before > 0 && o.get(key).getAsInt() >= before);
		out.sort(Comparator.comparingInt((JsonObject o) -> o.get(key).getAsInt()).reversed());
		return out.subList(0, Math.max(0, Math.min(top, out.size())));
	}

	public synchronized void remove(String table, JsonObject row) {
		table(table).remove(row);
	}

	/** A token for the user whose user name, phone or email this is, or null when the password is another. */
	public synchronized String login(String userName, String password) {
		JsonObject u = RegisterApi.byName(this, userName);
		if (u == null || !str(u, "PassWord").equals(password)) {
			return null;
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		mTokens.put(token, str(u, "PersonalID"));
		return token;
	}

	public synchronized JsonObject userByToken(String token) {
		String id = token == null ? null : mTokens.get(token);
		return id == null ? null : find("users", "PersonalID", id);
	}

	/** Keeps an uploaded file and gives the URL it is served at. */
	public synchronized String saveFile(String name, byte[] data) {
		String stored = UUID.randomUUID().toString().substring(0, 8) + "-" + name;
		mFiles.put(stored, data);
		return DATA + "files/" + stored;
	}

	public static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	public static String date(long millis) {
		return "/Date(" + millis + ")/";
	}

	public JsonElement json(Object o) {
		return o instanceof JsonElement ? (JsonElement) o : mGson.toJsonTree(o);
	}

	// ---- HTTP ----

	private void serve(HttpExchange ex) throws IOException {
		try {
			// "//Photos/…" would parse as an authority: take the path from the raw request line
			String path = URLDecoder.decode(ex.getRequestURI().toString().split("\\?")[0], StandardCharsets.UTF_8).replaceAll("/+", "/");
			Call c = new Call(path);
			c.body = readAll(ex.getRequestBody());
			parseForm(ex.getRequestURI().getRawQuery(), c.params);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				parseForm(new String(c.body, StandardCharsets.UTF_8), c.params);
			}
			String[] parts = path.substring(1).split("/");
			if (path.startsWith("/files/")) {
				byte[] data;
				synchronized (this) {
					data = mFiles.get(path.substring(7));
				}
				send(ex, data == null ? 404 : 200, data == null ? new byte[0] : data, "application/octet-stream");
			} else if (path.startsWith("/GGSDataService/") || path.startsWith("/PushWebService/") || path.startsWith("/GGSFilesUpload/")) {
				String service = path.startsWith("/GGSDataService/") ? parts[1] : parts[0].equals("PushWebService") ? "Push" : "GGSFilesUpload";
				soapCall(ex, service, c);
			} else if (path.startsWith("/AccountGgs/") && mAccount.containsKey(parts[1])) {
				Object result;
				try {
					result = mAccount.get(parts[1]).handle(c);
				} catch (Fail f) {
					JsonObject r = new JsonObject();
					r.addProperty("State", 0);
					r.addProperty("Message", f.getMessage());
					r.addProperty("CustomMessage", f.getMessage());
					result = r;
				}
				reply(ex, result, true);
			} else if (mPages.containsKey(path)) {
				reply(ex, mPages.get(path).handle(c), false);
			} else {
				String service = path.substring(1, path.lastIndexOf('/'));
				Handler h = mRest.get(service + "/" + parts[parts.length - 1]);
				if (h == null) {
					send(ex, 404, ("no stand-in for " + path).getBytes(StandardCharsets.UTF_8), "text/plain");
					return;
				}
				JsonObject r = new JsonObject();
				try {
					Object result = h.handle(c);
					if (result instanceof Raw) {
						reply(ex, result, false);
						return;
					}
					r.addProperty("success", true);
					r.add("result", json(result));
				} catch (Fail f) {
					r.addProperty("success", false);
					r.addProperty("msg", f.getMessage());
				}
				send(ex, 200, r.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
			}
		} catch (Throwable t) {
			t.printStackTrace();
			send(ex, 500, String.valueOf(t).getBytes(StandardCharsets.UTF_8), "text/plain");
		}
	}

	/** Account centre replies come as {"result": …}; pages and Raw replies as they are. */
	private void reply(HttpExchange ex, Object result, boolean wrap) throws IOException {
		if (result instanceof Raw) {
			Raw raw = (Raw) result;
			if (raw.type.equals("redirect")) {
				ex.getResponseHeaders().set("Location", raw.body);
				send(ex, 302, new byte[0], "text/html");
			} else {
				send(ex, 200, raw.bytes, raw.type);
			}
		} else if (wrap) {
			JsonObject r = new JsonObject();
			r.add("result", json(result));
			send(ex, 200, r.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
		} else {
			send(ex, 200, String.valueOf(result).getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
		}
	}

	private void soapCall(HttpExchange ex, String service, Call c) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Element body = (Element) f.newDocumentBuilder()
				.parse(new java.io.ByteArrayInputStream(c.body))
				.getDocumentElement().getElementsByTagNameNS("*", "Body").item(0);
		Element opEl = firstElement(body.getFirstChild());
		String op = opEl.getLocalName();
		for (Element p = firstElement(opEl.getFirstChild()); p != null; p = firstElement(p.getNextSibling())) {
			Element item = firstElement(p.getFirstChild());
			if (item != null) {
				List<String> items = new ArrayList<String>();
				for (; item != null; item = firstElement(item.getNextSibling())) {
					items.add(item.getTextContent());
				}
				c.arrays.put(p.getLocalName(), items);
			} else {
				c.params.put(p.getLocalName(), p.getTextContent());
			}
		}
		JsonObject tips = new JsonObject();
		Handler h = mSoap.get(service + "/" + op);
		if (h == null) {
			tips.addProperty("Boo", false);
			tips.addProperty("Mess", "no stand-in for " + service + "." + op);
		} else {
			try {
				tips.addProperty("Boo", true);
				tips.addProperty("Mess", "");
				tips.add("Obj", json(h.handle(c)));
			} catch (Fail fail) {
				tips = new JsonObject();
				tips.addProperty("Boo", false);
				tips.addProperty("Mess", fail.getMessage());
			}
		}
		String xml = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><" + op
				+ "Response xmlns=\"http://tempuri.org/\"><" + op + "Result>" + escape(tips.toString()) + "</" + op
				+ "Result></" + op + "Response></s:Body></s:Envelope>";
		send(ex, 200, xml.getBytes(StandardCharsets.UTF_8), "text/xml; charset=utf-8");
	}

	private static Element firstElement(Node n) {
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
			n = n.getNextSibling();
		}
		return (Element) n;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void parseForm(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, byte[] data, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		if (data.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(data);
		}
		ex.close();
	}

	/** Values of a multipart/form-data body's file part, for the upload calls. */
	public static byte[] multipartFile(Call c) {
		String text = new String(c.body, StandardCharsets.ISO_8859_1);
		Matcher m = Pattern.compile("\r\n\r\n").matcher(text);
		if (!m.find()) {
			return c.body;
		}
		int start = m.end();
		String boundary = text.substring(0, text.indexOf("\r\n"));
		int end = text.indexOf("\r\n" + boundary, start);
		return java.util.Arrays.copyOfRange(c.body, start, end < 0 ? c.body.length : end);
	}
}
