// Stand-in for the shop's API server (http://127.0.0.1:8089/api, its images under /img/) and for Google's
// reverse geocoder (port 80, reached through stubs/hosts). State lives in memory; data from stubserver.json.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class StubServer {

	static class Data {
		List<Map<String, String>> cities, users, cuppons, owners, categories, faq, regions, towns;
		List<Map<String, Object>> shares;
	}

	static final String[] LIST_KEYS = {"shares_id", "name", "img_url", "offer", "price", "skidka", "podcateg", "ya_map",
			"price_cuppon", "cuppons_count_bought", "now_time", "last_time_can_buy"};
	static final String[] SHARE_KEYS = {"img_url", "name", "shares_id", "product", "price_cuppon", "econom", "skidka",
			"pay_metod", "offers_exists", "groups_exists", "last_time_can_buy", "now_time", "cuppons_bought", "type", "maps", "description"};

	static boolean started;
	static Data data;
	static byte[] png;
	static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	static final Map<String, Map<String, String>> users = new HashMap<>();
	/** session id (PHPSESSID) to the login signed in on it */
	static final Map<String, String> sessions = new HashMap<>();
	static final Map<String, List<Map<String, String>>> cuppons = new HashMap<>();
	/** every order: the request's fields plus login, total, zakaz_number, paid (and token for a card payment) */
	public static final List<Map<String, String>> orders = new ArrayList<>();
	/** While true the API answers every call with 503, as a server that is down. */
	public static volatile boolean down;
	/** While true the API answers every call with 200 and an HTML error page, as a server whose script failed. */
	public static volatile boolean errorPage;
	static int lastCupponId;

	public static void main(String[] args) throws InterruptedException {
		start();
		Thread.currentThread().join();
	}

	/** Starts both servers once per JVM on daemon threads; a port already taken is logged and skipped. */
	public static synchronized void start() {
		if (started) return;
		started = true;
		data = gson.fromJson(new InputStreamReader(StubServer.class.getResourceAsStream("/stubserver.json"),
				StandardCharsets.UTF_8), Data.class);
		for (Map<String, String> u : data.users) users.put(u.get("login"), u);
		for (Map<String, String> c : data.cuppons) {
			userCuppons(c.remove("login")).add(c);
			lastCupponId = Math.max(lastCupponId, Integer.parseInt(c.get("cuppon_id")));
		}
		try {
			BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(0x3A7BD5));
			g.fillRect(0, 0, 64, 64);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			png = out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// The servers' dispatcher threads take the daemon flag of the thread that starts them.
		Thread t = new Thread(new Runnable() {
			public void run() {
				serve(8089, "/api", new HttpHandler() {
					public void handle(HttpExchange ex) throws IOException {
						api(ex);
					}
				}, "/img/", new HttpHandler() {
					public void handle(HttpExchange ex) throws IOException {
						send(ex, 200, "image/png", png);
					}
				});
				serve(80, "/maps/api/geocode/xml", new HttpHandler() {
					public void handle(HttpExchange ex) throws IOException {
						// Only latlng is read; the language, key and other parameters that
						// Google's geocoder honours are ignored, so names come back exactly as the
						// city table spells them.
						send(ex, 200, "application/xml; charset=UTF-8", geocode(query(ex).get("latlng")).getBytes(StandardCharsets.UTF_8));
					}
				}, null, null);
			}
		});
		t.setDaemon(true);
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	static void serve(int port, String path, HttpHandler h, String path2, HttpHandler h2) {
		try {
			HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			s.createContext(path, h);
			if (path2 != null) s.createContext(path2, h2);
			s.start();
		} catch (IOException e) {
			System.err.println("stubserver: port " + port + " not served: " + e);
		}
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	static Map<String, String> query(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) for (String p : raw.split("&")) {
			int i = p.indexOf('=');
			if (i > 0) q.put(URLDecoder.decode(p.substring(0, i), "UTF-8"), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
		}
		return q;
	}

	// ---- API server ----

	static void api(HttpExchange ex) throws IOException {
		if (down) {
			send(ex, 503, "text/plain", new byte[0]);
			return;
		}
		if (errorPage) {
			send(ex, 200, "text/html; charset=UTF-8", "<html><body>Internal error</body></html>".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		Matcher cm = Pattern.compile("PHPSESSID=([^;\\s]+)").matcher(cookie == null ? "" : cookie);
		String sid;
		if (cm.find()) {
			sid = cm.group(1);
		} else {
			sid = UUID.randomUUID().toString().replace("-", "");
			ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + sid + "; path=/");
		}
		String xml = query(ex).get("xml");
		Map<String, String> q = new LinkedHashMap<>();
		Matcher m = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(xml == null ? "" : xml);
		while (m.find()) q.put(m.group(1), m.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
		String func = String.valueOf(q.get("func"));
		String reply = handle(func, q, sid);
		if (reply == null) {
			send(ex, 404, "text/plain; charset=UTF-8", ("unknown func " + func).getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = reply.startsWith("{") ? "application/json" : func.equals("printMyCuppon") ? "text/html" : "text/xml";
		send(ex, 200, type + "; charset=UTF-8", reply.getBytes(StandardCharsets.UTF_8));
	}

	static String handle(String func, Map<String, String> q, String sid) {
		String login = sessions.get(sid);
		Map<String, String> user = login == null ? null : users.get(login);
		Map<String, Object> json = new LinkedHashMap<>();
		StringBuilder sb = new StringBuilder();
		switch (func) {
		case "signIn":
			Map<String, String> u = users.get(q.get("login"));
			if (u == null || !u.get("pass").equals(q.get("pass"))) return xmlFunc("onSignInError", "");
			sessions.put(sid, u.get("login"));
			return xmlFunc("onSignInComplete", "");
		case "signUp":
			String newLogin = q.get("login"), sex = String.valueOf(q.get("sex"));
			if (newLogin == null || newLogin.isEmpty() || users.containsKey(newLogin)) return xmlFunc("onSignUpError", "");
			Map<String, String> nu = new LinkedHashMap<>();
			nu.put("login", newLogin);
			nu.put("pass", String.valueOf(q.get("pass")));
			nu.put("fio", "");
			nu.put("birth_date", "");
			nu.put("pol", sex.startsWith("М") ? "1" : sex.startsWith("Ж") ? "2" : "0");
			nu.put("town_id", "0");
			nu.put("phone", "");
			nu.put("bonuses", "0");
			nu.put("bonuses2", "0");
			nu.put("is_in_bonuses2_club", "null");
			nu.put("free_cup", "0");
			users.put(newLogin, nu);
			return xmlFunc("onSignUpComplete", "");
		case "signOut":
			sessions.remove(sid);
			return xmlFunc("onSignOutComplete", "");
		case "getAllShareList":
			if (city(q.get("region")) == null) {
				json.put("func", "onGetShareListError");
				return gson.toJson(json);
			}
			List<Map<String, String>> list = new ArrayList<>();
			for (Map<String, Object> s : data.shares) {
				if (!s.get("city").equals(q.get("region"))) continue;
				Map<String, String> row = new LinkedHashMap<>();
				for (String k : LIST_KEYS) row.put(k, k.equals("now_time") ? now() : (String) s.get(k));
				list.add(row);
			}
			json.put("func", "getAllShareList");
			json.put("shares", map("arrayList", list));
			return gson.toJson(json);
		case "getAllCategoryList":
			json.put("func", "getAllCategoryList");
			Map<String, Object> categ = map("arrayList", data.categories);
			categ.put("ownersList", data.owners);
			json.put("categories", categ);
			return gson.toJson(json);
		case "getShare":
			Map<String, Object> share = share(q.get("shareId"));
			if (share == null) return xmlFunc("getShareError", "<message>Акция не найдена</message>");
			sb.append("<share>");
			for (String k : SHARE_KEYS) {
				String v = k.equals("offers_exists") ? (list(share, "offers").isEmpty() ? "0" : "1")
						: k.equals("groups_exists") ? (list(share, "groups").isEmpty() ? "0" : "1")
						: k.equals("now_time") ? now() : k.equals("cuppons_bought") ? (String) share.get("cuppons_count_bought")
						: (String) share.get(k);
				tag(sb, k, v);
			}
			tags(sb, "coment", list(share, "comments"));
			tags(sb, "tmpl_group", list(share, "groups"));
			tags(sb, "tmpl", list(share, "offers"));
			tag(sb, "price", (String) share.get("price"));
			return xmlFunc("getShare", sb.append("</share>").toString());
		case "getProfile":
			if (user == null) return xmlFunc("onGetProfileError", "");
			tag(sb, "username", login);
			tag(sb, "email", login);
			for (String k : new String[] {"fio", "birth_date", "pol", "town_id", "phone", "bonuses", "bonuses2", "is_in_bonuses2_club", "free_cup"})
				tag(sb, k, user.get(k));
			return xmlFunc("onGetProfileComplete", sb.toString());
		case "editProfile":
			if (user == null) return xmlFunc("onEditProfileError", "");
			user.put("fio", q.get("fio"));
			user.put("phone", q.get("phone"));
			user.put("pol", q.get("pol"));
			user.put("town_id", q.get("city"));
			user.put("birth_date", q.get("birth_date"));
			return xmlFunc("onEditProfileComplete", "");
		case "getMyActiveCuppons":
			if (user == null) {
				json.put("func", "onGetActiveCupponsError");
				json.put("message", "Войдите, чтобы увидеть свои купоны");
			} else {
				json.put("func", "onGetActiveCupponsComplete");
				json.put("cuppons", userCuppons(login));
			}
			return gson.toJson(json);
		case "printMyCuppon":
			if (user != null) for (Map<String, String> c : userCuppons(login)) {
				if (c.get("cuppon_id").equals(q.get("cuppon_id")))
					return "<html><head><meta charset=\"UTF-8\"></head><body><h1>Купон № " + esc(c.get("uniqe_number")) + "</h1><p>"
							+ esc(c.get("name")) + "</p><p>Цена: " + esc(c.get("price")) + " тнг.</p><p>Куплен: " + esc(c.get("add_time"))
							+ "</p><p>Действует до: " + esc(c.get("last_time_cuppons")) + "</p><img src=\"" + esc(c.get("img")) + "\"/></body></html>";
			}
			return xmlFunc("onPrintCupponError", "<message>Купон не найден</message>");
		case "buyShare":
		case "buyShareDelivery":
			return buy(q, login, user);
		case "getFaq":
			json.put("func", "onGetFaqComplete");
			json.put("arr", data.faq);
			return gson.toJson(json);
		case "getDeliveryTowns":
			json.put("func", "onDeliveryComplete");
			json.put("regions", data.regions);
			json.put("towns", data.towns);
			return gson.toJson(json);
		default:
			return null;
		}
	}

	/** pay_method 5 pays from the balance at once; 2 (terminal) and 3 (card) leave an unpaid order. */
	static String buy(Map<String, String> q, String login, Map<String, String> user) {
		Map<String, Object> share = share(q.get("shareId"));
		if (user == null || share == null) return xmlFunc("onBuyShareError", "<message>Покупка невозможна</message>");
		Map<String, String> offer = null;
		for (Map<String, String> o : list(share, "offers")) if (o.get("id").equals(q.get("offerId"))) offer = o;
		String offerId = q.get("offerId") == null ? "" : q.get("offerId");
		int count;
		try {
			count = Integer.parseInt(q.get("count"));
		} catch (NumberFormatException e) {
			count = 0;
		}
		if (count < 1 || (offer == null && !offerId.isEmpty()))
			return xmlFunc("onBuyShareError", "<message>Неверный запрос</message>");
		int total = Integer.parseInt(offer != null ? offer.get("price_out") : (String) share.get("price_cuppon")) * count;
		Map<String, String> order = new LinkedHashMap<>(q);
		order.put("login", login);
		order.put("total", String.valueOf(total));
		order.put("zakaz_number", String.valueOf(1001 + orders.size()));
		order.put("paid", "0");
		StringBuilder sb = new StringBuilder();
		switch (String.valueOf(q.get("pay_method"))) {
		case "5":
			int balance = Integer.parseInt(user.get("bonuses"));
			if (balance < total) return xmlFunc("onBuyShareError", "<message>Недостаточно средств на балансе</message>");
			user.put("bonuses", String.valueOf(balance - total));
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
			for (int i = 0; i < count; i++) {
				Map<String, String> c = new LinkedHashMap<>();
				c.put("cuppon_id", String.valueOf(++lastCupponId));
				c.put("name", (String) share.get("name"));
				c.put("uniqe_number", String.valueOf(100000 + lastCupponId));
				c.put("add_time", f.format(new Date()));
				c.put("last_time_cuppons", share.get("last_time_can_buy") + ".0");
				c.put("price", String.valueOf(total / count));
				c.put("img", (String) share.get("img_url"));
				userCuppons(login).add(c);
			}
			share.put("cuppons_count_bought", String.valueOf(Integer.parseInt((String) share.get("cuppons_count_bought")) + count));
			if (offer != null) offer.put("buyed_count", String.valueOf(Integer.parseInt(offer.get("buyed_count")) + count));
			order.put("paid", "1");
			orders.add(order);
			return xmlFunc("onBuyShareComplete", "");
		case "2":
			orders.add(order);
			String mail = q.get("user_mail") == null || q.get("user_mail").isEmpty() ? login : q.get("user_mail");
			tag(sb, "zakaz_number", order.get("zakaz_number"));
			tag(sb, "email_mobile_zakaz", mail);
			tag(sb, "price_mobile_zakaz", String.valueOf(total));
			return xmlFunc("onBuyShareByTerminalComplete", sb.toString());
		case "3":
			order.put("token", UUID.randomUUID().toString().replace("-", ""));
			orders.add(order);
			tag(sb, "payForm", order.get("token"));
			return xmlFunc("onEpayProcess", sb.toString());
		default:
			return xmlFunc("onBuyShareError", "<message>Неизвестный способ оплаты</message>");
		}
	}

	static Map<String, Object> map(String key, Object value) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put(key, value);
		return m;
	}

	static List<Map<String, String>> userCuppons(String login) {
		if (!cuppons.containsKey(login)) cuppons.put(login, new ArrayList<Map<String, String>>());
		return cuppons.get(login);
	}

	static Map<String, Object> share(String id) {
		for (Map<String, Object> s : data.shares) if (s.get("shares_id").equals(id)) return s;
		return null;
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, String>> list(Map<String, Object> share, String key) {
		return (List<Map<String, String>>) share.get(key);
	}

	static Map<String, String> city(String code) {
		for (Map<String, String> c : data.cities) if (c.get("code").equals(code)) return c;
		return null;
	}

	static String now() {
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
	}

	static String xmlFunc(String func, String rest) {
		return "<response><func>" + func + "</func>" + rest + "</response>";
	}

	static void tag(StringBuilder sb, String name, String value) {
		sb.append('<').append(name).append('>').append(esc(value)).append("</").append(name).append('>');
	}

	static void tags(StringBuilder sb, String name, List<Map<String, String>> items) {
		for (Map<String, String> item : items) {
			sb.append('<').append(name).append('>');
			for (Map.Entry<String, String> e : item.entrySet()) tag(sb, e.getKey(), e.getValue());
			sb.append("</").append(name).append('>');
		}
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ---- reverse geocoder ----

	/** An address naming the nearest city of the table when it lies within 50 km, else the country alone. */
	static String geocode(String latlng) {
		String address = "Казахстан";
		try {
			String[] p = latlng.split(",");
			double lat = Double.parseDouble(p[0].trim()), lng = Double.parseDouble(p[1].trim()), best = 50;
			// Every point that parses gets status OK here, even far outside the country, where
			// Google's geocoder can answer ZERO_RESULTS or give a foreign address.
			for (Map<String, String> c : data.cities) {
				double la = Math.toRadians(Double.parseDouble(c.get("lat"))), lo = Math.toRadians(Double.parseDouble(c.get("lng")));
				double a = Math.pow(Math.sin((la - Math.toRadians(lat)) / 2), 2)
						+ Math.cos(la) * Math.cos(Math.toRadians(lat)) * Math.pow(Math.sin((lo - Math.toRadians(lng)) / 2), 2);
				double km = 2 * 6371 * Math.asin(Math.sqrt(a));
				if (km <= best) {
					best = km;
					address = c.get("name") + ", Казахстан";
				}
			}
		} catch (RuntimeException e) {
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><GeocodeResponse><status>INVALID_REQUEST</status></GeocodeResponse>";
		}
		// Google's answer carries several results with address components, geometry and a place
		// id, and a country-level result is typed country; this reply has one result, always typed
		// street_address, with only a formatted address.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><GeocodeResponse><status>OK</status><result><type>street_address</type>"
				+ "<formatted_address>" + address + "</formatted_address></result></GeocodeResponse>";
	}
}
