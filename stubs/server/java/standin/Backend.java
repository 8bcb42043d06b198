// Stand-in for the app's own backend (the PHP server behind Utils.SERVER_URL + "index.php/..."),
// which can't be had here: answers every call the app makes with the replies its handlers read,
// computed from backend.data and the requests, all state in memory. The pay page it links to is a
// billing stand-in: it shows the order and never takes money.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class Backend {

	private static final String NO_USER = "用户不存在";
	private static final String JSON = "application/json; charset=utf-8";
	private static final String HTML = "text/html; charset=utf-8";

	private static final class User {
		int uid, integral, auth;
		String name, mobile, pwd, salt, realName, reason, rate;
		BigDecimal remain;
		String[] card; // province id, city id, bank, opening branch, card number; null = none bound
	}

	/** A recharge or withdrawal: its owner and the row the record lists show. */
	private record Rec(int uid, Map<String, Object> row) {
	}

	private record Reply(int status, String type, byte[] data) {
	}

	private final Map<String, List<String[]>> rows = new HashMap<>();
	private final Map<String, String> settings = new HashMap<>();
	private final List<User> users = new ArrayList<>();
	private final Map<String, String> provinces = new LinkedHashMap<>();
	private final List<Rec> recharges = new ArrayList<>();
	private final List<Rec> withdraws = new ArrayList<>();
	private final Map<String, byte[]> files = new HashMap<>();
	private final Map<String, Integer> uploadOwner = new HashMap<>();
	private final Map<String, byte[]> uploads = new HashMap<>();
	private final Random random = new Random();
	private HttpServer server;
	private int version;
	private int orders;

	private Backend() {
	}

	/** Starts a server on 127.0.0.1:port (0 = any free port) with a fresh state from backend.data. */
	public static Backend start(int port) throws IOException {
		Backend backend = new Backend();
		backend.load();
		backend.server = Http.serve(port, backend::handle);
		return backend;
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** The newest app version the version call reports. */
	public synchronized void setVersion(int versionCode) {
		version = versionCode;
	}

	public void stop() {
		Http.stop(server);
	}

	// ---- data ----

	private void load() throws IOException {
		String section = "";
		try (BufferedReader in = new BufferedReader(new InputStreamReader(resource("backend.data"), UTF_8))) {
			for (String line; (line = in.readLine()) != null;) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				} else if (line.startsWith("[")) {
					section = line.substring(1, line.indexOf(']'));
				} else if (section.equals("settings")) {
					settings.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
				} else {
					rows.computeIfAbsent(section, k -> new ArrayList<>()).add(line.split("\\|", section.equals("notices") ? 4 : -1));
				}
			}
		}
		version = Integer.parseInt(settings.get("version"));
		for (String[] f : rows("users")) {
			User u = new User();
			u.uid = Integer.parseInt(f[0]);
			u.name = f[1];
			u.mobile = f[2];
			u.pwd = f[3].toLowerCase();
			u.salt = f[4];
			u.integral = Integer.parseInt(f[5]);
			u.remain = new BigDecimal(f[6]);
			u.realName = f[7];
			u.auth = Integer.parseInt(f[8]);
			u.reason = f[9];
			u.rate = f[10];
			users.add(u);
		}
		for (String[] f : rows("cards")) {
			user(f[0]).card = new String[] { f[1], f[2], f[3], f[4], f[5] };
		}
		for (String[] f : rows("provinces")) {
			provinces.put(f[0], f[1]);
		}
		rows("notices").sort(Comparator.comparing((String[] f) -> f[2]).thenComparing(f -> Integer.parseInt(f[0])).reversed());
		for (String[] f : rows("recharges")) {
			recharges.add(new Rec(Integer.parseInt(f[1]), row("order_num", f[0], "user_name", user(f[1]).name, "money", f[2],
					"account", f[3], "status", f[4], "add_time", f[5])));
		}
		for (String[] f : rows("withdraws")) {
			withdraws.add(new Rec(Integer.parseInt(f[1]), row("order_num", f[0], "user_name", user(f[1]).name, "money", f[2],
					"account", f[3], "add_time", f[4])));
		}
		List<String> names = new ArrayList<>(List.of(settings.get("apk")));
		rows("photos").forEach(f -> names.add(f[0]));
		for (String name : names) {
			try (InputStream in = resource(name)) {
				files.put(name, in.readAllBytes());
			}
		}
	}

	private static InputStream resource(String name) throws IOException {
		InputStream in = Backend.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException("missing resource standin/" + name);
		}
		return in;
	}

	private List<String[]> rows(String section) {
		return rows.computeIfAbsent(section, k -> new ArrayList<>());
	}

	private User user(String uid) {
		for (User u : users) {
			if (String.valueOf(u.uid).equals(uid == null ? null : uid.trim())) {
				return u;
			}
		}
		return null;
	}

	private String[] find(String section, String id) {
		for (String[] f : rows(section)) {
			if (f[0].equals(id)) {
				return f;
			}
		}
		return null;
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body = ex.getRequestBody().readAllBytes();
		Map<String, String> p = Http.params(ex, body);
		Reply reply = null;
		if (path.startsWith("/index.php/")) {
			// ThinkPHP style: Controller/action, then name/value pairs (context/notice_id/N)
			String[] seg = path.substring(11).split("/");
			for (int i = 2; i + 1 < seg.length; i += 2) {
				p.put(seg[i], seg[i + 1]);
			}
			reply = seg.length < 2 ? null : call(seg[0] + "/" + seg[1], p, body);
		} else if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
			String name = path.substring(7);
			reply = new Reply(200, name.endsWith(".png") ? "image/png" : "application/vnd.android.package-archive", files.get(name));
		} else if (path.equals("/pay")) {
			reply = pay(p.get("order"));
		}
		if (reply == null) {
			reply = page(404, "404 Not Found", "<p>页面不存在</p>");
		}
		Http.send(ex, reply.status, reply.type, reply.data);
	}

	private synchronized Reply call(String route, Map<String, String> p, byte[] body) {
		User u = user(p.get("uid"));
		switch (route) {
		case "Index/login":
			for (User x : users) {
				String name = get(p, "user_name");
				if (!name.isEmpty() && (name.equals(x.mobile) || name.equals(x.name)) && x.pwd.equalsIgnoreCase(get(p, "password"))) {
					return ok("登录成功", "uid", "" + x.uid, "bind", x.card == null ? "0" : "1", "salt", x.salt, "mobile", x.mobile);
				}
			}
			return fail("用户名或密码错误");
		case "Index/register":
			return register(get(p, "user_name"), get(p, "password"), get(p, "mobile"), get(p, "intva_code"));
		case "Index/findPwd":
			for (User x : users) {
				if (x.name.equals(get(p, "user_name")) && x.mobile.equals(get(p, "mobile"))) {
					if (get(p, "password").isEmpty()) {
						return fail("新密码不能为空");
					}
					x.pwd = get(p, "password").toLowerCase();
					return ok("密码重置成功");
				}
			}
			return fail("用户名与手机号不匹配");
		case "Index/changePwd":
			if (u == null) {
				return fail(NO_USER);
			} else if (!u.pwd.equalsIgnoreCase(get(p, "old_password"))) {
				return fail("原密码错误");
			} else if (!u.mobile.equals(get(p, "mobile"))) {
				return fail("手机号与账号不符");
			} else if (get(p, "password").isEmpty()) {
				return fail("新密码不能为空");
			}
			u.pwd = get(p, "password").toLowerCase();
			return ok("密码修改成功");
		case "Index/authStatus":
			if (u == null) {
				return fail(NO_USER);
			}
			String[] status = { "", "已通过实名认证", "实名认证审核中，请耐心等待", u.reason, "您还没有实名认证" };
			return json(row("flag", "" + u.auth, "msg", status[u.auth]));
		case "Index/authentication":
			return authenticate(u, get(p, "name"), get(p, "id_number").toUpperCase(), get(p, "auth_pic").split(",", -1));
		case "Index/upload":
			return upload(u, body);
		case "Index/photo":
			List<Object> photos = new ArrayList<>();
			for (String[] f : rows("photos")) {
				photos.add(row("image", url() + "files/" + f[0], "url", abs(f[1]), "describe", f[2]));
			}
			return json(photos);
		case "Index/rich":
			return rich(u, p);
		case "Index/myMessage":
			return u == null ? fail(NO_USER) : json(row("user_name", u.name, "remain", money(u.remain), "integral", "" + u.integral));
		case "Index/notice":
			List<Object> notices = new ArrayList<>();
			for (String[] f : limit(rows("notices"), p)) {
				notices.add(row("notice_id", f[0], "title", f[1], "add_time", f[2]));
			}
			return json(row("notice", notices.isEmpty() ? "" : notices));
		case "Index/context":
			String[] notice = find("notices", p.get("notice_id"));
			return notice == null ? null : page(200, notice[1], "<p style=\"color:#888\">" + esc(notice[2]) + "</p>" + notice[3]);
		case "Index/about":
			return json(row("QQ", settings.get("qq"), "tel", settings.get("tel"), "link", abs(settings.get("link"))));
		case "Index/getArea":
			List<Object> areas = new ArrayList<>();
			if (get(p, "id").isEmpty()) {
				provinces.forEach((id, name) -> areas.add(row("area", name, "id", id)));
			} else {
				for (String[] f : rows("cities")) {
					if (f[1].equals(get(p, "id"))) {
						areas.add(row("area", f[2], "id", f[0]));
					}
				}
			}
			return json(row("area", areas));
		case "Index/bank":
			List<Object> banks = new ArrayList<>();
			for (String[] f : rows("banks")) {
				banks.add(row("bank", f[1], "id", f[0]));
			}
			return json(row("bank", banks));
		case "Index/bind":
			return bind(u, get(p, "province"), get(p, "city"), get(p, "bank"), get(p, "opBank"), get(p, "card_num"));
		case "Index/bindInfo":
			if (u == null || u.card == null) {
				return fail(u == null ? NO_USER : "未绑定银行卡");
			}
			return json(row("user_name", u.name, "mobile", u.mobile, "province_name", provinces.get(u.card[0]), "province", u.card[0],
					"city_name", find("cities", u.card[1])[2], "city", u.card[1], "bank", u.card[2], "opBank", u.card[3], "card_num", u.card[4]));
		case "Index/unBind":
			if (u == null || u.card == null) {
				return fail(u == null ? NO_USER : "未绑定银行卡");
			}
			u.card = null;
			return ok("解绑成功");
		case "Index/mall":
			StringBuilder goods = new StringBuilder("<ul>");
			for (String[] f : rows("mall")) {
				goods.append("<li>").append(esc(f[0])).append(" —— ").append(esc(f[1])).append(" 积分</li>");
			}
			return page(200, settings.get("mall_title"), goods + "</ul><p>积分兑换请联系客服。</p>");
		case "Index/version":
			return json(row("version", version, "url", url() + "files/" + settings.get("apk")));
		case "Index/download":
			return page(200, "下载币需在线", "<p><a href=\"" + url() + "files/" + settings.get("apk") + "\">下载最新版本</a></p>");
		case "Deal/myRate":
			return u == null ? fail(NO_USER) : json(row("rate", u.rate));
		case "Deal/rechange_yb":
			BigDecimal money = amount(get(p, "money"));
			if (u == null || money == null) {
				return fail(u == null ? NO_USER : "请输入正确的充值金额");
			}
			String order = orderNumber();
			recharges.add(new Rec(u.uid, row("order_num", order, "user_name", u.name, "money", money(money),
					"account", settings.get("recharge_account"), "status", "0", "add_time", now())));
			return ok(url() + "pay?order=" + order);
		case "Deal/myRechange":
			return u == null ? fail(NO_USER) : json(row("myRechange", records(recharges, u, p)));
		case "Deal/withdraw":
			return u == null ? fail(NO_USER)
					: json(row("fee", settings.get("fee"), "uplimit", settings.get("uplimit"), "remain", money(u.remain)));
		case "Deal/withdrawAct":
			return withdraw(u, amount(get(p, "sum")));
		case "Deal/myWithdraw":
			return u == null ? fail(NO_USER) : json(row("myWithdraw", records(withdraws, u, p)));
		default:
			return null;
		}
	}

	// ---- calls with more steps ----

	private Reply register(String name, String pwd, String mobile, String code) {
		if (name.isEmpty() || pwd.isEmpty() || mobile.isEmpty()) {
			return fail("请填写完整的注册信息");
		} else if (!mobile.matches("1\\d{10}")) {
			return fail("手机号格式不正确");
		}
		for (User x : users) {
			if (x.mobile.equals(mobile)) {
				return fail("手机号已注册");
			} else if (x.name.equals(name)) {
				return fail("用户名已存在");
			}
		}
		if (!code.isEmpty() && users.stream().noneMatch(x -> x.salt.equalsIgnoreCase(code))) {
			return fail("邀请码不存在");
		}
		User u = new User();
		u.uid = users.stream().mapToInt(x -> x.uid).max().orElse(0) + 1;
		u.name = name;
		u.mobile = mobile;
		u.pwd = pwd.toLowerCase();
		u.salt = newSalt();
		u.remain = new BigDecimal("0.00");
		u.realName = "";
		u.auth = 4;
		u.reason = "";
		u.rate = settings.get("rate");
		users.add(u);
		return ok("注册成功");
	}

	private String newSalt() {
		String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		while (true) {
			StringBuilder s = new StringBuilder();
			for (int i = 0; i < 6; i++) {
				s.append(chars.charAt(random.nextInt(chars.length())));
			}
			if (users.stream().noneMatch(x -> x.salt.contentEquals(s))) {
				return s.toString();
			}
		}
	}

	private Reply authenticate(User u, String name, String idNumber, String[] pics) {
		if (u == null) {
			return fail(NO_USER);
		}
		boolean picsOk = pics.length == 3;
		for (String pic : pics) {
			picsOk &= Integer.valueOf(u.uid).equals(uploadOwner.get(pic.trim()));
		}
		String why = !name.matches("[\\u4e00-\\u9fa5]+") ? "姓名必须为中文"
				: !idNumber.matches("\\d{17}[\\dX]") ? "身份证号码格式不正确"
				: !picsOk ? "请上传身份证正面、反面和手持身份证照片" : null;
		if (why != null) {
			u.auth = 3;
			u.reason = why;
			return fail(why);
		}
		u.auth = 1;
		u.realName = name;
		u.reason = "";
		return ok("实名认证成功");
	}

	/** The app reads this reply with the platform charset, so it is kept ASCII (\\u escapes). */
	private Reply upload(User u, byte[] body) {
		boolean jpeg = body.length > 3 && (body[0] & 0xff) == 0xFF && (body[1] & 0xff) == 0xD8 && (body[2] & 0xff) == 0xFF;
		boolean png = body.length > 8 && (body[0] & 0xff) == 0x89 && new String(body, 1, 3, UTF_8).equals("PNG");
		String why = u == null ? NO_USER : body.length == 0 ? "请选择要上传的图片" : !jpeg && !png ? "图片格式不正确，只能上传JPEG或PNG图片" : null;
		if (why != null) {
			return new Reply(200, JSON, json(row("flag", "0", "msg", why), true).getBytes(UTF_8));
		}
		String id = String.valueOf(uploads.size() + 1);
		uploads.put(id, body);
		uploadOwner.put(id, u.uid);
		return new Reply(200, JSON, json(row("flag", "1", "msg", row("pic", id)), true).getBytes(UTF_8));
	}

	private Reply rich(User u, Map<String, String> p) {
		if (u == null) {
			return fail(NO_USER);
		}
		List<User> ranked = new ArrayList<>(users);
		ranked.sort(Comparator.comparingInt((User x) -> -x.integral).thenComparingInt(x -> x.uid));
		List<Object> list = new ArrayList<>();
		for (User x : limit(ranked, p)) {
			list.add(row("user_name", x.name, "rank", "" + (list.size() + 1), "integral", "" + x.integral));
		}
		return json(row("current", row("user_name", u.name, "integral", "" + u.integral, "rank", "" + (ranked.indexOf(u) + 1)), "rich", list));
	}

	private Reply bind(User u, String province, String city, String bank, String opBank, String card) {
		String[] c = find("cities", city);
		String why = u == null ? NO_USER : !provinces.containsKey(province) ? "请选择开户省份"
				: c == null || !c[1].equals(province) ? "请选择开户城市"
				: bank.isEmpty() ? "请选择开户银行" : card.isEmpty() ? "请输入银行卡号" : null;
		if (why != null) {
			return fail(why);
		}
		u.card = new String[] { province, city, bank, opBank, card };
		return ok("绑定成功");
	}

	private Reply withdraw(User u, BigDecimal sum) {
		BigDecimal fee = new BigDecimal(settings.get("fee"));
		String why = u == null ? NO_USER : u.card == null ? "未绑定银行卡" : sum == null ? "请输入正确的提现金额"
				: sum.compareTo(new BigDecimal(settings.get("uplimit"))) > 0 ? "超出单笔提现上限"
				: sum.add(fee).compareTo(u.remain) > 0 ? "余额不足" : null;
		if (why != null) {
			return fail(why);
		}
		u.remain = u.remain.subtract(sum).subtract(fee);
		withdraws.add(new Rec(u.uid, row("order_num", orderNumber(), "user_name", u.name, "money", money(sum),
				"account", u.card[4], "add_time", now())));
		return ok(u.realName.isEmpty() ? u.name : u.realName);
	}

	/** The user's records, newest first, at most num of them; "" when there is none. */
	private Object records(List<Rec> all, User u, Map<String, String> p) {
		List<Object> mine = new ArrayList<>();
		for (Rec r : all) {
			if (r.uid == u.uid) {
				mine.add(r.row);
			}
		}
		Collections.reverse(mine);
		mine = limit(mine, p);
		return mine.isEmpty() ? "" : mine;
	}

	/** The billing stand-in's page for an order: shows it as unpaid; it takes no money. */
	private synchronized Reply pay(String order) {
		for (Rec r : recharges) {
			if (r.row.get("order_num").equals(order)) {
				Map<String, Object> o = r.row;
				return page(200, "订单支付", "<table><tr><td>订单号</td><td>" + esc(order) + "</td></tr><tr><td>用户</td><td>"
						+ esc("" + o.get("user_name")) + "</td></tr><tr><td>金额</td><td>" + o.get("money") + " 元</td></tr><tr><td>支付方式</td><td>"
						+ esc("" + o.get("account")) + "</td></tr><tr><td>状态</td><td>" + ("1".equals(o.get("status")) ? "已支付" : "未支付")
						+ "</td></tr></table><p>这是支付平台的替身页面，不会扣款，订单保持未支付。</p>");
			}
		}
		return null;
	}

	// ---- helpers ----

	private static String get(Map<String, String> p, String key) {
		return p.getOrDefault(key, "").trim();
	}

	/** The first "num" items (all when num is absent or not a number). */
	private static <T> List<T> limit(List<T> list, Map<String, String> p) {
		try {
			return list.subList(0, Math.max(0, Math.min(list.size(), Integer.parseInt(get(p, "num")))));
		} catch (NumberFormatException e) {
			return list;
		}
	}

	/** A money amount > 0 with at most 2 decimals, or null. */
	private static BigDecimal amount(String s) {
		try {
			BigDecimal v = new BigDecimal(s);
			return v.signum() > 0 && v.scale() <= 2 ? v : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String money(BigDecimal v) {
		return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	private static String now() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	private String orderNumber() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + String.format("%03d", ++orders % 1000);
	}

	private String abs(String link) {
		return link.replace("{base}", url());
	}

	private static Map<String, Object> row(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return m;
	}

	private static Reply ok(String msg, Object... more) {
		Map<String, Object> m = row("flag", "1", "msg", msg);
		m.putAll(row(more));
		return json(m);
	}

	private static Reply fail(String msg) {
		return json(row("flag", "0", "msg", msg));
	}

	private static Reply json(Object value) {
		return new Reply(200, JSON, json(value, false).getBytes(UTF_8));
	}

	private static Reply page(int status, String title, String bodyHtml) {
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + esc(title) + "</title></head><body><h3>" + esc(title) + "</h3>" + bodyHtml + "</body></html>";
		return new Reply(status, HTML, html.getBytes(UTF_8));
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** JSON text of maps, lists, numbers and strings (null as ""); ascii escapes all non-ASCII. */
	private static String json(Object v, boolean ascii) {
		StringBuilder b = new StringBuilder();
		if (v instanceof Map<?, ?> map) {
			String sep = "{";
			for (Map.Entry<?, ?> e : map.entrySet()) {
				b.append(sep).append(json(e.getKey(), ascii)).append(':').append(json(e.getValue(), ascii));
				sep = ",";
			}
			return map.isEmpty() ? "{}" : b.append('}').toString();
		} else if (v instanceof List<?> list) {
			String sep = "[";
			for (Object o : list) {
				b.append(sep).append(json(o, ascii));
				sep = ",";
			}
			return list.isEmpty() ? "[]" : b.append(']').toString();
		} else if (v instanceof Number) {
			return v.toString();
		}
		b.append('"');
		for (char c : (v == null ? "" : v.toString()).toCharArray()) {
			if (c == '"' || c == '\\') {
				b.append('\\').append(c);
			} else if (c < 0x20 || c == 0x2028 || c == 0x2029 || (ascii && c > 0x7e)) {
				b.append(String.format("\\u%04x", (int) c));
			} else {
				b.append(c);
			}
		}
		return b.append('"').toString();
	}
}
