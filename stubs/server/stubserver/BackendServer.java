/*
 * Stand-in for the courier app's HTTP backend, which can't be had: an HTTP server inside the JVM that runs the
 * app, reached through the JVM's proxy settings, so every http:// URL of the app lands here and is served by the
 * last segment of its path. It keeps real state in memory (couriers, regions, orders, withdrawals), seeded from
 * stubs/server/backend-seed.json, and logs what its SMS gateway would send in sms.
 * Replies: HTTP 200, a JSON object; "status" "0001" is success, "0002" failure with a "message".
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

	// SMS gateway log, one line per message: "code <phone> <6-digit code>" or "remind <user_phone> <order title>".
	public static final List<String> sms = Collections.synchronizedList(new ArrayList<String>());

	// The last segment of each path served since the last reset, in order.
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	// Rows per page of /listorder (page >= 1); page 0 means every row.
	public static final int PAGE_SIZE = 5;

	// Seed time fields are minutes relative to the seeding moment (negative: past); they become ms.
	private static final String[] TIMES = {"genTime", "limitTime", "getordertime", "finishTime", "applytime"};

	// Arrays that screens read without checking status: sent empty with a failure as well.
	private static final String[] ARRAYS = {"findfee", "feeinfolist", "listorder", "listorder", "infoorder", "listorder",
			"withdrawcashlist", "withmoney", "searchsimple", "searchresule", "regionlist", "regionlist"};

	private static HttpServer server;
	private static JSONObject db;
	private static final Map<String, String> codes = new HashMap<String, String>();
	private static final Random random = new Random();

	public static synchronized int start() {
		if (server == null) {
			reset();
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			server.createContext("/", new HttpHandler() {
				@Override
				public void handle(HttpExchange exchange) throws IOException {
					serve(exchange);
				}
			});
			server.start();
		}
		String port = String.valueOf(server.getAddress().getPort());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
		return Integer.parseInt(port);
	}

	public static synchronized void reset() {
		try {
			db = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/backend-seed.json")), "UTF-8"));
			long now = System.currentTimeMillis();
			for (String list : new String[]{"orders", "withdrawals"}) {
				JSONArray a = db.getJSONArray(list);
				for (int i = 0; i < a.length(); i++) {
					JSONObject o = a.getJSONObject(i);
					for (String k : TIMES) {
						if (o.has(k)) o.put(k, now + o.getLong(k) * 60000L);
					}
					if (o.has("getordertime")) o.put("getordertime", o.getString("getordertime"));
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		sms.clear();
		calls.clear();
		codes.clear();
	}

	public static synchronized JSONObject courier(String phone) {
		return find("couriers", "phone", phone);
	}

	public static synchronized JSONObject order(String id) {
		return find("orders", "id", id);
	}

	// The courier's withdrawal applications, newest first; status "0" pending, "1" paid, "2" refused.
	public static synchronized JSONArray withdrawals(String phone) {
		JSONArray all = db.optJSONArray("withdrawals"), list = new JSONArray();
		for (int i = all.length() - 1; i >= 0; i--) {
			if (all.optJSONObject(i).optString("phone").equals(phone)) list.put(all.optJSONObject(i));
		}
		return list;
	}

	private static void serve(HttpExchange exchange) throws IOException {
		int code = 200;
		byte[] reply;
		try {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			JSONArray files = new JSONArray();
			Map<String, String> p = type != null && type.startsWith("multipart/form-data")
					? multipart(out.toByteArray(), type, files) : form(new String(out.toByteArray(), "UTF-8"));
			String path = exchange.getRequestURI().getPath();
			String r;
			synchronized (BackendServer.class) {
				JSONObject o = call(path.substring(path.lastIndexOf('/') + 1), p, files);
				calls.add(path.substring(path.lastIndexOf('/') + 1));
				r = o == null ? null : o.toString();
			}
			if (r == null) code = 404;
			reply = (r == null ? "{}" : r).getBytes("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			reply = String.valueOf(e).getBytes("UTF-8");
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, reply.length);
		exchange.getResponseBody().write(reply);
		exchange.close();
	}

	// Form body as the app writes it: k=v pairs joined by &, nothing encoded, UTF-8.
	private static Map<String, String> form(String body) {
		Map<String, String> p = new HashMap<String, String>();
		for (String kv : body.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) p.put(kv.substring(0, i), kv.substring(i + 1));
		}
		return p;
	}

	private static Map<String, String> multipart(byte[] body, String type, JSONArray files) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		Pattern namePattern = Pattern.compile(";\\s*name=\"([^\"]*)\""), filePattern = Pattern.compile("filename=\"([^\"]*)\"");
		for (String part : new String(body, "ISO-8859-1").split(Pattern.quote(boundary))) {
			int h = part.indexOf("\r\n\r\n");
			if (h < 0) continue;
			String head = part.substring(0, h), data = part.substring(h + 4);
			if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
			Matcher name = namePattern.matcher(head), file = filePattern.matcher(head);
			if (!name.find()) continue;
			if (file.find()) {
				files.put(new JSONObject().put("name", name.group(1)).put("filename", file.group(1)).put("size", data.length()));
			} else {
				p.put(name.group(1), new String(data.getBytes("ISO-8859-1"), "UTF-8"));
			}
		}
		return p;
	}

	private static JSONObject call(String name, Map<String, String> p, JSONArray files) throws JSONException {
		String phone = p.get("phone");
		JSONObject me = find("couriers", "phone", phone);
		if (!name.equals("userlogin") && !name.equals("userregister") && !name.equals("requestsendphoneauthencode")
				&& (me == null || !me.has("token") || !me.optString("token").equals(p.get("token")))) {
			return fail(name, "未登录或登录已过期");
		}
		try {
			return handle(name, p, files, phone, me);
		} catch (RuntimeException e) {
			return fail(name, "参数错误");
		}
	}

	private static JSONObject handle(String name, Map<String, String> p, JSONArray files, String phone, JSONObject me)
			throws JSONException {
		long now = System.currentTimeMillis();
		JSONArray orders = db.getJSONArray("orders");
		switch (name) {
		case "userlogin":
			if (me == null) return fail(name, "用户不存在");
			if (!me.optString("pass").equals(p.get("pass"))) return fail(name, "密码错误");
			return ok().put("phone", phone).put("token", newToken(me)).put("message", "");
		case "updatetoken":
			return ok().put("phone", phone).put("token", newToken(me));
		case "requestsendphoneauthencode": {
			if (!phone.matches("1\\d{10}")) return fail(name, "手机号码不正确");
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(phone, code);
			sms.add("code " + phone + " " + code);
			return ok();
		}
		case "userregister":
			if (me != null) return fail(name, "该手机号已注册");
			if (!p.get("userCode").equals(codes.get(phone))) return fail(name, "验证码错误");
			if (!p.get("pass").matches("[0-9a-f]{32}")) return fail(name, "密码格式错误");
			codes.remove(phone);
			db.getJSONArray("couriers").put(new JSONObject().put("phone", phone).put("pass", p.get("pass"))
					.put("feeStatus", "3").put("feeigetorderstatus", "0").put("balance", "0.00"));
			return ok();
		case "findfee": {
			String mode = p.get("reqmode");
			boolean manager = me.has("areas");
			JSONArray list = new JSONArray();
			if (mode.equals("self")) {
				list.put(feeinfo(me));
			} else if (mode.equals("all") || mode.equals("manage") || mode.equals("apply")) {
				if (!manager) return fail(name, "不是片区管理员");
				JSONArray all = db.getJSONArray("couriers");
				for (int i = 0; i < all.length(); i++) {
					JSONObject c = all.getJSONObject(i);
					boolean mine = phone.equals(c.optString("manager")), inArea = has(me.optJSONArray("areas"), c.optString("feeRegion"));
					if (c != me && (mode.equals("all") ? inArea : mode.equals("manage") ? mine : (mine || inArea) && c.has("newarea"))) {
						list.put(feeinfo(c));
					}
				}
			} else {
				JSONObject c = find("couriers", "phone", mode);
				if (c == null) return fail(name, "用户不存在");
				list.put(feeinfo(c));
			}
			return ok().put("reqmode", manager ? mode : "").put("phone", phone).put("feeinfolist", list);
		}
		case "listorder": {
			if (!"1".equals(me.optString("feeStatus"))) return fail(name, "未认证");
			String mode = p.get("reqmode"), area = p.get("area");
			final String key = mode.equals("new") ? "genTime" : mode.equals("finish") ? "finishTime" : "getordertime";
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (int i = 0; i < orders.length(); i++) {
				JSONObject o = orders.getJSONObject(i);
				if (!area.equals("all") && !area.equals(o.optString("order_area"))) continue;
				if (mode.equals("new") ? "0".equals(o.optString("status")) : mode.equals("finish") ? isMine(o, "3", phone)
						: (mode.equals("now") || mode.equals("now_limit") && o.has("limitTime")) && isMine(o, "1", phone)) {
					rows.add(o);
				}
			}
			Collections.sort(rows, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject a, JSONObject b) {
					return Long.compare(b.optLong(key), a.optLong(key));
				}
			});
			int page = Integer.parseInt(p.get("page"));
			JSONArray list = new JSONArray();
			for (int i = page < 1 ? 0 : (page - 1) * PAGE_SIZE; i < rows.size() && (page < 1 || i < page * PAGE_SIZE); i++) {
				list.put(new JSONObject(rows.get(i).toString()).put("distance", distance(rows.get(i))));
			}
			return ok().put("listorder", list);
		}
		case "infoorder": {
			JSONObject o = find("orders", "id", p.get("orderId"));
			if (o == null) return fail(name, "订单不存在");
			return ok().put("listorder", new JSONArray().put(o));
		}
		case "getorder": {
			JSONObject o = find("orders", "id", p.get("orderId"));
			if (o == null) return fail(name, "订单不存在");
			if (p.get("reqmode").equals("get")) {
				if (!"1".equals(me.optString("feeStatus"))) return fail(name, "未认证");
				if (!"0".equals(o.optString("status"))) return fail(name, "订单已被接走");
				o.put("status", "1").put("courier", phone).put("getordertime", String.valueOf(now));
			} else if (p.get("reqmode").equals("cancel") && isMine(o, "1", phone)) {
				o.put("status", "0");
				o.remove("courier");
				o.remove("getordertime");
			} else {
				return fail(name, "操作失败");
			}
			return ok();
		}
		case "finishorder": {
			JSONObject o = find("orders", "id", p.get("orderId"));
			if (o == null || !isMine(o, "1", phone)) return fail(name, "订单不可完成");
			o.put("status", "3").put("finishTime", now);
			me.put("balance", money(new BigDecimal(me.optString("balance", "0")).add(new BigDecimal(o.optString("delivery", "0")))));
			return ok();
		}
		case "countmoney": {
			Calendar month = Calendar.getInstance();
			month.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1, 0, 0, 0);
			month.set(Calendar.MILLISECOND, 0);
			BigDecimal sum = BigDecimal.ZERO;
			int count = 0;
			for (int i = 0; i < orders.length(); i++) {
				JSONObject o = orders.getJSONObject(i);
				if (isMine(o, "3", phone) && o.optLong("finishTime") >= month.getTimeInMillis()) {
					sum = sum.add(new BigDecimal(o.optString("delivery", "0")));
					count++;
				}
			}
			return ok().put("phone", phone).put("allMoney", money(sum))
					.put("userAllcanmoney", money(new BigDecimal(me.optString("balance", "0")))).put("userAllorder", String.valueOf(count));
		}
		case "withdrawcash": {
			BigDecimal amount = new BigDecimal(p.get("applymoney")), balance = new BigDecimal(me.optString("balance", "0"));
			if (amount.signum() <= 0 || amount.compareTo(balance) > 0) return fail(name, "提现金额不正确");
			me.put("balance", money(balance.subtract(amount)));
			db.getJSONArray("withdrawals").put(new JSONObject().put("phone", phone).put("applymoney", money(amount))
					.put("status", "0").put("applytime", now));
			return ok();
		}
		case "withdrawcashlist":
			return ok().put("withmoney", withdrawals(phone));
		case "regfee": {
			for (String k : new String[]{"name", "alipay", "idnum"}) {
				if (p.get(k) == null || p.get(k).trim().isEmpty()) return fail(name, "信息不完整");
			}
			if (find("regions", "id", p.get("area")) == null) return fail(name, "片区不存在");
			int photos = 0;
			for (int i = 0; i < files.length(); i++) {
				if (files.getJSONObject(i).getInt("size") > 0) photos++;
			}
			if (photos < 2) return fail(name, "缺少证件照片");
			me.put("realName", p.get("name")).put("alipay", p.get("alipay")).put("idnum", p.get("idnum"))
					.put("feeRegion", p.get("area")).put("feeStatus", "2").put("photos", files);
			return ok();
		}
		case "changearea":
			if (find("regions", "id", p.get("newarea")) == null) return fail(name, "片区不存在");
			me.put("newarea", p.get("newarea"));
			return ok();
		case "changeuser":
			if (p.get("reqmode").equals("changepass") && p.get("newpass").matches("[0-9a-f]{32}")) {
				me.put("pass", p.get("newpass"));
				return ok();
			}
			if (p.get("reqmode").equals("changearea") && me.has("areas")) {
				JSONObject c = find("couriers", "phone", p.get("feephone"));
				if (c != null && c.has("newarea") && c.optString("newarea").equals(p.get("newarea"))
						&& (phone.equals(c.optString("manager")) || has(me.optJSONArray("areas"), c.optString("feeRegion")))) {
					c.put("feeRegion", c.remove("newarea"));
					return ok();
				}
			}
			return fail(name, "操作失败");
		case "senduserphonesendok":
			for (int i = 0; i < orders.length(); i++) {
				JSONObject o = orders.getJSONObject(i);
				if (isMine(o, "1", phone) && o.optString("tophone").equals(p.get("user_phone"))
						&& o.optString("title").equals(p.get("order_name"))) {
					sms.add("remind " + o.optString("tophone") + " " + o.optString("title"));
					return ok();
				}
			}
			return fail(name, "订单不存在");
		case "searchsimple": {
			String key = p.get("searchkey");
			if (key.isEmpty()) return fail(name, "搜索内容为空");
			JSONArray list = new JSONArray(), all = db.getJSONArray("couriers");
			for (int i = 0; i < all.length(); i++) {
				JSONObject c = all.getJSONObject(i);
				if (c.optString("phone").contains(key) || c.optString("realName").contains(key)) {
					list.put(new JSONObject().put("keyname", "user").put("user_phone", c.optString("phone"))
							.put("user_name", c.optString("realName")).put("user_aliasname", ""));
				}
			}
			for (int i = 0; i < orders.length(); i++) {
				JSONObject o = orders.getJSONObject(i);
				if (o.optString("id").contains(key) || o.optString("title").contains(key)) {
					list.put(new JSONObject().put("keyname", "order").put("order_id", o.optString("id")).put("order_name", o.optString("title"))
							.put("order_fromplace", o.optString("fromPlace")).put("order_toplace", o.optString("toPlace")));
				}
			}
			return ok().put("searchresule", list);
		}
		case "getorderstatus": {
			String v = p.get("feeigetorderstatus");
			if (!"0".equals(v) && !"1".equals(v)) return fail(name, "参数错误");
			me.put("feeigetorderstatus", v);
			return ok();
		}
		case "regions":
			return ok().put("regionstatus", db.optString("regionstatus"));
		case "regionlist":
			return ok().put("regionlist", db.getJSONArray("regions"));
		case "postfeelocation":
			me.put("latitude", Double.parseDouble(p.get("latitude"))).put("longitude", Double.parseDouble(p.get("longitude")));
			return ok();
		default:
			return null;
		}
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("status", "0001");
	}

	private static JSONObject fail(String name, String message) throws JSONException {
		JSONObject r = new JSONObject().put("status", "0002").put("message", message);
		for (int i = 0; i < ARRAYS.length; i += 2) {
			if (ARRAYS[i].equals(name)) r.put(ARRAYS[i + 1], new JSONArray());
		}
		return r;
	}

	private static JSONObject find(String list, String key, String value) {
		JSONArray a = db.optJSONArray(list);
		for (int i = 0; i < a.length(); i++) {
			if (a.optJSONObject(i).optString(key).equals(value)) return a.optJSONObject(i);
		}
		return null;
	}

	private static boolean has(JSONArray a, String value) {
		for (int i = 0; a != null && i < a.length(); i++) {
			if (a.optString(i).equals(value)) return true;
		}
		return false;
	}

	private static boolean isMine(JSONObject order, String status, String phone) {
		return status.equals(order.optString("status")) && phone.equals(order.optString("courier"));
	}

	private static JSONObject feeinfo(JSONObject c) throws JSONException {
		JSONObject f = new JSONObject();
		for (String k : new String[]{"realName", "phone", "alipay", "feeRegion", "feeStatus", "feeigetorderstatus", "newarea"}) {
			f.put(k, c.optString(k));
		}
		int done = 0;
		JSONArray orders = db.getJSONArray("orders");
		for (int i = 0; i < orders.length(); i++) {
			if (isMine(orders.getJSONObject(i), "3", c.optString("phone"))) done++;
		}
		return f.put("orderNum", String.valueOf(done));
	}

	private static String newToken(JSONObject courier) throws JSONException {
		String token = UUID.randomUUID().toString().replace("-", "");
		courier.put("token", token);
		return token;
	}

	private static String money(BigDecimal v) {
		return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	// Metres between the order's two points.
	private static int distance(JSONObject o) {
		double la1 = Math.toRadians(o.optDouble("fromPlaceLatitude")), la2 = Math.toRadians(o.optDouble("toPlaceLatitude"));
		double dl = Math.toRadians(o.optDouble("toPlacLongitude") - o.optDouble("fromPlaceLongitude"));
		double h = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dl / 2), 2);
		return (int) Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
	}
}
