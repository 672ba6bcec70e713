/*
 * Stand-in for the journal's content API and the maker's banners/coupons API, which can't be
 * reached from here. Serves answers computed from journal-data.json; used by the tests and the
 * start command.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;

/**
 * Serves canned answers over HTTP on a loopback address with a port the system picks, from one
 * lazily built instance whose base URL get() also writes into the journal.content.host and
 * journal.banners.host properties. A request goes through handle, which decodes the query (adding
 * a POST body under the key "body") and passes it to answer, where the path picks the content,
 * internal, pages, img, banners or coupons route; a thrown exception becomes a 500 carrying its
 * text. Recognized routes record the call's parameters under a name through keep, so count and
 * requests can tell what arrived, and reset reloads journal-data.json and clears those records.
 * answer and the record readers are synchronized on the server, so records are not read halfway
 * through a request. Article lists are sorted newest first by their datetime, then filtered and
 * cut by from and limit, and "{host}" in any answer built as text becomes the base URL.
 */
public class JournalServer {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String CONTENT = "/public_api/13/", INTERNAL = "/internal_api/";
	private static final String JSON = "application/json; charset=utf-8", TEXT = "text/plain; charset=utf-8", HTML = "text/html; charset=utf-8";
	private static JournalServer instance;

	private final HttpServer server;
	private final String base;
	private volatile JSONObject data;
	private final Map<String, Integer> counts = new HashMap<String, Integer>();
	private final Map<String, List<Map<String, String>>> kept = new HashMap<String, List<Map<String, String>>>();

	/** A finished answer: status, content type and body. */
	private static final class Answer {
		final int status; final String type; final byte[] body;
		Answer(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
	}

	public static synchronized JournalServer get() {
		if (instance == null) {
			try { instance = new JournalServer(); } catch (IOException e) { throw new IllegalStateException("stub server failed to start", e); }
		}
		System.setProperty("journal.content.host", instance.base);
		System.setProperty("journal.banners.host", instance.base);
		return instance;
	}

	private JournalServer() throws IOException {
		System.setProperty("java.awt.headless", "true");
		data = load();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		ExecutorService pool = Executors.newFixedThreadPool(4, new ThreadFactory() {
			public Thread newThread(Runnable r) { Thread t = new Thread(r, "journal-stub"); t.setDaemon(true); return t; }
		});
		server.setExecutor(pool);
		server.createContext("/", this::handle);
		// started from a daemon thread so the server's dispatcher thread is a daemon too
		Thread starter = new Thread(new Runnable() { public void run() { server.start(); } }, "journal-stub-start");
		starter.setDaemon(true);
		starter.start();
		try { starter.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() { public void run() { server.stop(0); } }));
	}

	public String base() { return base; }

	public JSONObject data() { return data; }

	public synchronized void reset() {
		data = load();
		counts.clear();
		kept.clear();
	}

	public synchronized int count(String name) {
		Integer n = counts.get(name);
		return n == null ? 0 : n;
	}

	public synchronized List<Map<String, String>> requests(String name) {
		List<Map<String, String>> list = kept.get(name);
		return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(list);
	}

	private static JSONObject load() {
		InputStream in = JournalServer.class.getResourceAsStream("/journal-data.json");
		if (in == null) throw new IllegalStateException("journal-data.json not on the class path");
		try {
			return new JSONObject(new String(readAll(in), UTF8));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
			return out.toByteArray();
		} finally { in.close(); }
	}

	private static Map<String, String> params(String raw) throws IOException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (raw == null || raw.isEmpty()) return map;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return map;
	}

	private void handle(HttpExchange ex) throws IOException {
		Answer answer;
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = params(ex.getRequestURI().getRawQuery());
			if ("POST".equalsIgnoreCase(ex.getRequestMethod())) q.put("body", new String(readAll(ex.getRequestBody()), UTF8));
			answer = answer(path, q);
		} catch (Exception e) {
			answer = new Answer(500, TEXT, String.valueOf(e).getBytes(UTF8));
		}
		ex.getResponseHeaders().set("Content-Type", answer.type);
		ex.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
		OutputStream out = ex.getResponseBody();
		out.write(answer.body);
		out.close();
	}

	private synchronized void keep(String name, Map<String, String> q) {
		Integer n = counts.get(name);
		counts.put(name, n == null ? 1 : n + 1);
		List<Map<String, String>> list = kept.get(name);
		if (list == null) kept.put(name, list = new ArrayList<Map<String, String>>());
		list.add(q);
	}

	private synchronized Answer answer(String path, Map<String, String> q) throws Exception {
		if (path.startsWith(CONTENT)) {
			String name = path.substring(CONTENT.length());
			keep(name, q);
			return content(name, q);
		}
		if (path.startsWith(INTERNAL)) {
			String name = path.substring(INTERNAL.length());
			keep(name, q);
			return "SendCallbackEmail".equals(name) ? ok() : notFound();
		}
		if (path.startsWith("/pages/") && path.endsWith(".html")) {
			keep("pages", q);
			String name = path.substring(7, path.length() - 5);
			JSONObject pages = obj(data, "pages");
			return pages != null && pages.has(name) ? text(HTML, pages.getString(name)) : notFound();
		}
		if (path.startsWith("/img/") && path.endsWith(".png")) {
			keep("img", q);
			return new Answer(200, "image/png", png(path.substring(5, path.length() - 4)));
		}
		String action = q.get("action");
		if (action == null) return notFound();
		if (path.equals("/apis/api_banners.php")) {
			keep(action, q);
			if (!"getAdvertiser".equals(action)) return notFound();
			JSONObject adv = obj(data, "advertisers");
			String key = q.get("activity_key");
			return text(TEXT, adv != null && key != null && adv.has(key) ? String.valueOf(adv.getInt(key)) : "-1");
		}
		if (path.equals("/apis/api_coupons.php")) {
			keep(action, q);
			return coupons(action, q);
		}
		return notFound();
	}

	private Answer content(String name, Map<String, String> q) throws Exception {
		if ("Categories".equals(name)) {
			JSONArray cats = arr(data, "categories"), out = new JSONArray();
			for (int i = 0; cats != null && i < cats.length(); i++) {
				JSONObject c = cats.getJSONObject(i);
				int n = 0;
				for (JSONObject a : articles()) if (a.optInt("category_id") == c.getInt("id")) n++;
				out.put(new JSONObject().put("id", c.get("id")).put("name", c.get("name")).put("count", n));
			}
			return wrap(out);
		}
		if ("PublicationsFull".equals(name)) {
			List<JSONObject> list = newestFirst();
			String cat = q.get("category");
			if (cat != null && !cat.isEmpty()) {
				List<JSONObject> inCat = new ArrayList<JSONObject>();
				for (JSONObject a : list) if (a.optInt("category_id") == Integer.parseInt(cat.trim())) inCat.add(a);
				list = inCat;
			}
			return page(list, q);
		}
		if ("PublicationsFind".equals(name)) {
			String query = q.containsKey("query") ? q.get("query").toLowerCase(Locale.ROOT) : "";
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject a : newestFirst()) {
				String hay = (a.optString("title") + "\n" + a.optString("short_descr") + "\n" + a.optString("full_text")).toLowerCase(Locale.ROOT);
				if (hay.contains(query)) found.add(a);
			}
			return page(found, q);
		}
		if ("PublicationFullText".equals(name)) {
			String id = q.get("id");
			for (JSONObject a : articles()) if (id != null && String.valueOf(a.opt("id")).equals(id.trim())) return text(TEXT, a.optString("full_text"));
			return notFound();
		}
		if ("Actions".equals(name)) return text(JSON, String.valueOf(data.get("actions")));
		if ("Advices".equals(name)) return text(TEXT, "\"" + base + "/pages/advices.html\"");
		if ("bannerShow".equals(name) || "userClicked".equals(name)) return text(TEXT, "ok");
		return notFound();
	}

	private Answer coupons(String action, Map<String, String> q) throws Exception {
		JSONArray coupons = arr(data, "coupons");
		if ("getCouponsPage".equals(action)) {
			StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>Купоны</title></head><body><h1>Купоны</h1><ul>\n");
			for (int i = 0; coupons != null && i < coupons.length(); i++) {
				JSONObject c = coupons.getJSONObject(i);
				sb.append("<li><a href=\"").append(base).append("/apis/api_coupons.php?action=getCouponsPage#").append(c.opt("id"))
					.append("\">").append(c.optString("title")).append("</a></li>\n");
			}
			return text(HTML, sb.append("</ul></body></html>").toString());
		}
		if ("getCouponActions".equals(action)) {
			String id = q.get("coupon_id");
			for (int i = 0; coupons != null && i < coupons.length(); i++) {
				JSONObject c = coupons.getJSONObject(i);
				if (id != null && String.valueOf(c.opt("id")).equals(id.trim())) {
					JSONArray acts = arr(c, "actions");
					return wrap(acts == null ? new JSONArray() : acts);
				}
			}
			return wrap(new JSONArray());
		}
		if ("sendCallRequest".equals(action) || "couponActionClicked".equals(action)) return ok();
		return notFound();
	}

	/** The rows from "from" on, at most "limit" of them. */
	private Answer page(List<JSONObject> list, Map<String, String> q) throws JSONException {
		int from = Math.max(0, intParam(q, "from", 0)), limit = intParam(q, "limit", Integer.MAX_VALUE);
		JSONArray out = new JSONArray();
		for (int i = from; i < list.size() && i - from < limit; i++) out.put(list.get(i));
		return wrap(out);
	}

	private List<JSONObject> articles() throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray arr = arr(data, "articles");
		for (int i = 0; arr != null && i < arr.length(); i++) list.add(arr.getJSONObject(i));
		return list;
	}

	private List<JSONObject> newestFirst() throws JSONException {
		List<JSONObject> list = articles();
		final SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);
		Collections.sort(list, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) { return Long.compare(time(fmt, b), time(fmt, a)); }
		});
		return list;
	}

	private static long time(SimpleDateFormat fmt, JSONObject a) {
		try { return fmt.parse(a.optString("datetime")).getTime(); } catch (ParseException e) { return 0; }
	}

	private static JSONObject obj(JSONObject o, String key) { Object v = o.opt(key); return v instanceof JSONObject ? (JSONObject) v : null; }

	private static JSONArray arr(JSONObject o, String key) { Object v = o.opt(key); return v instanceof JSONArray ? (JSONArray) v : null; }

	private static int intParam(Map<String, String> q, String key, int def) {
		String v = q.get(key);
		return v == null || v.trim().isEmpty() ? def : Integer.parseInt(v.trim());
	}

	private static byte[] png(String name) throws IOException {
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new java.awt.Color((name.hashCode() * 0x9E3779B1) & 0xFFFFFF));
		g.fillRect(0, 0, 64, 48);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private Answer wrap(JSONArray arr) throws JSONException { return text(JSON, new JSONObject().put("data", arr).toString()); }

	private Answer ok() throws JSONException { return text(JSON, new JSONObject().put("result", "ok").toString()); }

	private Answer text(String type, String body) { return new Answer(200, type, body.replace("{host}", base).getBytes(UTF8)); }

	private static Answer notFound() { return new Answer(404, TEXT, "not found".getBytes(UTF8)); }
}
