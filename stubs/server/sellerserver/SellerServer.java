// Stand-in for the seller client's own backend: a small HTTP server on 127.0.0.1 over an in-memory store seeded from seller-data.json.
package sellerserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves under /seller/: the actions the app posts (form posts in UTF-8 with the session cookie JSESSIONID),
 * the multipart image upload, the pages under 2.0/zlydSeller/ and the package the version check points at.
 * Replies are {"success":true,"data":{...}}; a refusal carries data.msg, a missing session data.login.
 */
public class SellerServer {

	private static final String ROOT = "/seller/";
	private static final String PAGES = "2.0/zlydSeller/";
	private static final String UPLOAD = "common/attachment!insertImage.action";
	/**
	 * A status outside these four maps to null, so its row has no status_text key and the HTML
	 * page prints "null".
	 */
	private static final Map<String, String> STATUS_TEXT = Map.of("BOOK", "待接单", "ACCEPT", "已接单", "SALE", "已完成", "ABOLISH", "已取消");
	private static final SecureRandom RANDOM = new SecureRandom();

	private final HttpServer http;
	/** 数据: staff, users, quickMsgs, commodityTypes, goods, promotions, orders (JSONArray), version, newOrders */
	private final JSONObject db;
	private final Map<String, String> sessions = new HashMap<>(); // JSESSIONID -> staff_id
	private final Map<String, String> channels = new HashMap<>(); // staff_id -> push channel id
	private final Map<String, byte[]> attachments = new HashMap<>();
	private byte[] apk;
	/**
	 * Orders, commodity types, goods and attachments all draw ids from this one counter, so ids
	 * are unique across tables. The first is "10000".
	 */
	private long nextId = 10000;
	/**
	 * Only "200" makes token requests issue a token. Any other value is sent back as the refusal
	 * code.
	 */
	private String tokenCode = "200";

	/** 拒绝请求, 应答 data.msg */
	private static class Refused extends RuntimeException {
		Refused(String msg) {
			super(msg);
		}
	}

	private SellerServer(int port) throws IOException {
		try (InputStream in = SellerServer.class.getResourceAsStream("seller-data.json")) {
			db = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
		apk = buildApk(db.optJSONObject("version").optString("versionName"));
		// With port 0 the system picks a free port. getPort reports the one actually bound.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext(ROOT, this::handle);
		http.start();
	}

	/** 在127.0.0.1的空闲端口上启动 */
	public static SellerServer start() throws IOException {
		return start(0);
	}

	/** 在给定端口启动, 0为空闲端口 */
	public static SellerServer start(int port) throws IOException {
		return new SellerServer(port);
	}

	/** 启动命令: 端口取参数, 默认8080(config.properties的端口) */
	public static void main(String[] args) throws IOException {
		SellerServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("seller server on http://127.0.0.1:" + server.getPort() + ROOT);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	// ---- 服务端的操作(现实中来自别处)和测试读取的数据 ----

	/** 顾客给第一个员工(商家 seller)下了一个新订单(BOOK), 返回 order_id */
	public String addOrder(String orderType) {
		// Uses the first staff row of the seed data.
		return addOrder(db.optJSONArray("staff").optJSONObject(0).optString("login_name"), orderType);
	}

	/** 顾客给该登录名的员工下了一个 COMMODITY/ROOMS/XIYI 类型的新订单(BOOK), 返回 order_id */
	public synchronized String addOrder(String loginName, String orderType) {
		JSONObject staff = find("staff", "login_name", loginName);
		JSONObject template = db.optJSONObject("newOrders").optJSONObject(orderType);
		if (staff == null || template == null) {
			throw new IllegalArgumentException(loginName + " / " + orderType);
		}
		String id = newId();
		Date now = new Date();
		JSONObject order = copy(template);
		try {
			order.put("order_id", id).put("seller_id", staff.optString("staff_id")).put("seller_name", staff.optString("shop_name"))
					.put("order_type", orderType).put("order_status", "BOOK")
					.put("order_number", "D" + new SimpleDateFormat("yyyyMMdd").format(now) + id)
					.put("create_datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		db.optJSONArray("orders").put(order);
		return id;
	}

	/** 发布新版本: 版本检查此后报告它, 安装包随之重建 */
	public synchronized void releaseVersion(String versionName) throws IOException {
		try {
			// apkUrl is relative to /seller/, and handle serves the package only at the current
			// URL. After a release, the old download path falls through to the actions: a login
			// reply without a session, 404 with one.
			db.optJSONObject("version").put("versionName", versionName).put("apkUrl", "download/AmodeSellerClient-" + versionName + ".apk");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		apk = buildApk(versionName);
	}

	/** 融云拒绝发token: 此后的token请求应答该错误码 */
	public synchronized void refuseTokens(String code) {
		tokenCode = code;
	}

	/** 改一条记录的字段(如资料不全的员工或订单), to 为 null 时去掉该字段 */
	public synchronized void setField(String table, String key, String value, String field, Object to) {
		try {
			find(table, key, value).put(field, to);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 会话过期(全部) */
	public synchronized void expireSessions() {
		sessions.clear();
	}

	/** 该员工是否有登录的会话 */
	public synchronized boolean hasSession(String staffId) {
		return sessions.containsValue(staffId);
	}

	/** 员工绑定的推送 channel id, 没有为 null */
	public synchronized String getPushChannel(String staffId) {
		return channels.get(staffId);
	}

	/** 订单状态 BOOK/ACCEPT/SALE/ABOLISH, 没有该订单为 null */
	public synchronized String getOrderStatus(String orderId) {
		JSONObject order = find("orders", "order_id", orderId);
		return order == null ? null : order.optString("order_status");
	}

	/** 商品(副本): tuangou_id, tuangou_title, commodity_type, original_price, tuangou_price, status_text, imgsbox_add_ids ... */
	public synchronized JSONObject getGoods(String tuangouId) {
		// Returns a copy, so callers cannot change the store. Gives null when there is no match.
		return copy(find("goods", "tuangou_id", tuangouId));
	}

	/** 按标题找商品(副本) */
	public synchronized JSONObject findGoods(String title) {
		return copy(find("goods", "tuangou_title", title));
	}

	/** 按名称找商品分类(副本): type_id, type_text, type_order, sell_way ... */
	public synchronized JSONObject findCommodityType(String typeText) {
		return copy(find("commodityTypes", "type_text", typeText));
	}

	/** 上传的图片内容, 没有为 null */
	public synchronized byte[] getAttachment(String attachmentId) {
		return attachments.get(attachmentId);
	}

	// ---- 请求处理 ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			// The context is bound to ROOT, so every path reaching here starts with it.
			String path = ex.getRequestURI().getPath().substring(ROOT.length());
			// One monitor serializes every request with the synchronized test-side methods. newId
			// and the store rely on this.
			synchronized (this) {
				if (path.startsWith(PAGES)) {
					page(ex, path.substring(PAGES.length()));
				} else if (path.equals(db.optJSONObject("version").optString("apkUrl"))) {
					send(ex, 200, "application/vnd.android.package-archive", apk);
				} else {
					action(ex, path);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The exception text becomes the body of a plain-text 500, not a JSON reply.
			send(ex, 500, "text/plain;charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void action(HttpExchange ex, String path) throws IOException, JSONException {
		String staffId = sessions.get(sessionId(ex));
		// common/ 下的上传不要求会话(应用的上传不带cookie)
		if (staffId == null && !path.equals("android/seller/login.action") && !path.equals(UPLOAD)) {
			reply(ex, false, new JSONObject().put("login", "未登录或登录已超时"));
			return;
		}
		JSONObject data;
		try {
			// Query parameters are read first. Body or multipart fields with the same name then
			// overwrite them.
			Map<String, String> p = form(ex.getRequestURI().getRawQuery());
			Map<String, byte[]> files = new HashMap<>();
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) {
				multipart(body, type, p, files);
			} else {
				p.putAll(form(new String(body, StandardCharsets.UTF_8)));
			}
			data = act(ex, path, p, files, staffId);
		} catch (Refused r) {
			// A refusal is still HTTP 200, with success false and data.msg.
			reply(ex, false, new JSONObject().put("msg", r.getMessage()));
			return;
		}
		if (data == null) {
			// An unknown action gets a plain-text 404, not JSON. Without a session the login reply
			// above comes first.
			send(ex, 404, "text/plain;charset=UTF-8", ("no action " + path).getBytes(StandardCharsets.UTF_8));
		} else {
			reply(ex, true, data);
		}
	}

	/** 执行一个动作, 返回应答的 data; 未知动作为 null */
	private JSONObject act(HttpExchange ex, String path, Map<String, String> p, Map<String, byte[]> files, String staffId) throws JSONException {
		JSONObject data = new JSONObject();
		switch (path) {
		case "android/seller/login.action": {
			JSONObject staff = find("staff", "login_name", p.get("login_name"));
			if (staff == null || !staff.optString("password").equals(p.get("password"))) {
				throw new Refused("用户名或密码错误");
			}
			// 16 random bytes give a 32-character hex session id.
			String sid = randomHex(16);
			sessions.put(sid, staff.optString("staff_id"));
			ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sid + "; Path=/seller");
			// Binding push at login is optional. A missing channel_id is ignored here, but refused
			// by bindPush.action.
			bindPush(staff.optString("staff_id"), p);
			return data.put("staff", pick(staff, "staff_id", "login_name", "real_name", "agent_id"));
		}
		case "android/seller/logout.action":
			sessions.remove(sessionId(ex));
			return data;
		case "android/seller/bindPush.action":
			if (!bindPush(staffId, p)) {
				throw new Refused("缺少推送channel_id");
			}
			return data;
		case "android/seller/obtainRongCloudToken.action": {
			String userId = required(p, "userId", "缺少userId");
			if (!tokenCode.equals("200")) {
				// A refusal carries only the code, with no token or userId.
				return data.put("list", new JSONObject().put("code", tokenCode));
			}
			// The token is userId, a colon, then 24 hex characters.
			return data.put("list", new JSONObject().put("code", "200").put("token", userId + ":" + randomHex(12)).put("userId", userId));
		}
		case "android/seller/versionUpdate.action":
			return data.put("list", pick(db.optJSONObject("version"), "versionName", "description", "apkUrl"));
		case "android/seller/findUserById.action": {
			JSONObject user = find("users", "staff_id", p.get("user.staff_id"));
			if (user == null) {
				throw new Refused("用户不存在");
			}
			return data.put("list", pick(user, "staff_id", "login_name", "user_status"));
		}
		case "android/seller/findQuickMsg.action": {
			String flag = p.getOrDefault("quickMsg.msg_flag", "");
			JSONArray list = new JSONArray();
			// quickMsg.seller_id defaults to the session's staff. An empty or missing msg_flag
			// returns every message.
			for (JSONObject m : select("quickMsgs", "seller_id", p.getOrDefault("quickMsg.seller_id", staffId))) {
				if (flag.isEmpty() || flag.equals(m.optString("msg_flag"))) {
					list.put(pick(m, "msg_id", "msg_text"));
				}
			}
			return data.put("list", list);
		}
		case "android/seller/commodityOrderCount.action":
			return data.put("totalCount", orders(staffId, p, "commodityOrder.").size());
		case "android/seller/newOrderList.action": {
			List<JSONObject> orders = orders(staffId, p, "orderHeader.");
			// orders() sorts ascending, so reversing puts the newest first.
			Collections.reverse(orders);
			return data.put("orderHeader", new JSONObject().put("order_type", typeOf(p, "orderHeader.")))
					.put("list", orderRows(orders));
		}
		case "android/seller/commodityOrderList.action": {
			List<JSONObject> orders = orders(staffId, p, "commodityOrder.");
			// start is clamped to the list size and limit defaults to all. For example, 5 orders
			// with start 3 and limit 10 return rows 3 and 4.
			int start = Math.min(number(p.get("start"), 0), orders.size());
			int limit = number(p.get("limit"), orders.size());
			return data.put("list", orderRows(orders.subList(start, Math.min(orders.size(), start + limit))));
		}
		case "weixin/listBody.action":
			return orderDetail(ownOrder(staffId, p.get("orderBody.order_id")));
		case "weixin/acceptOrderHeader.action":
			// Allowed moves: BOOK to ACCEPT, ACCEPT to SALE, and BOOK or ACCEPT to ABOLISH.
			return changeStatus(staffId, p, "ACCEPT", "BOOK");
		case "weixin/confirmOrder.action":
			return changeStatus(staffId, p, "SALE", "ACCEPT");
		case "weixin/abolishOrder.action":
			return changeStatus(staffId, p, "ABOLISH", "BOOK", "ACCEPT");
		case "android/seller/listCommodityType.action": {
			List<JSONObject> types = select("commodityTypes", "seller_id", staffId);
			// An empty or non-numeric type_order sorts last. Ties are ordered by numeric type_id,
			// so each type_id must parse as a long.
			types.sort(Comparator.comparingLong((JSONObject t) -> number(t.optString("type_order"), Integer.MAX_VALUE))
					.thenComparingLong(t -> Long.parseLong(t.optString("type_id"))));
			JSONArray list = new JSONArray();
			for (JSONObject t : types) {
				list.put(pick(t, "type_id", "type_text", "type_summary", "type_order", "sell_way"));
			}
			return data.put("list", list);
		}
		case "android/seller/insertCommodityType.action": {
			JSONObject type = fillType(new JSONObject(), p);
			// fillType validates before anything is stored. A refused insert leaves the table
			// unchanged.
			db.optJSONArray("commodityTypes").put(type.put("type_id", newId()).put("seller_id", staffId).put("type_summary", ""));
			return data;
		}
		case "android/seller/updateCommodityType.action":
			fillType(ownType(staffId, p.get("commodityType.type_id")), p);
			return data;
		case "android/seller/deleteCommodityType.action": {
			JSONObject type = ownType(staffId, p.get("commodityType.type_id"));
			// Refuses while any goods row has this type id in commodity_type.
			if (find("goods", "commodity_type", type.optString("type_id")) != null) {
				throw new Refused("该分类下还有商品，不能删除");
			}
			remove("commodityTypes", type);
			return data;
		}
		case "android/seller/listCommodity.action": {
			JSONArray list = new JSONArray();
			for (JSONObject g : select("goods", "seller_id", staffId)) {
				// A missing tuangou.commodity_type matches nothing and gives an empty list.
				if (g.optString("commodity_type").equals(p.get("tuangou.commodity_type"))) {
					list.put(pick(g, "tuangou_id", "tuangou_title", "tuangou_code", "tuangou_price", "original_price", "commodity_unit", "status_text"));
				}
			}
			return data.put("list", list);
		}
		case "android/seller/updatePrice.action": {
			JSONObject goods = find("goods", "tuangou_id", p.get("tuangou.tuangou_id"));
			if (goods == null || !goods.optString("seller_id").equals(staffId)) {
				throw new Refused("商品不存在");
			}
			// Both prices are validated before either is written, so a refusal never leaves one
			// price changed.
			String price = money(p.get("tuangou.tuangou_price"));
			goods.put("original_price", money(p.get("tuangou.original_price"))).put("tuangou_price", price);
			return data;
		}
		case "android/seller/insertTuangouSimple.action":
			db.optJSONArray("goods").put(newGoods(staffId, p));
			return data;
		case "android/seller/listPromotion.action": {
			JSONArray list = new JSONArray();
			for (JSONObject m : select("promotions", "seller_id", staffId)) {
				list.put(pick(m, "promotion_key", "promotion_name"));
			}
			return data.put("list", list);
		}
		case UPLOAD: {
			byte[] file = files.get("file");
			// The image must arrive in a multipart part named "file" that has a filename.
			if (file == null || file.length == 0) {
				throw new Refused("请选择要上传的图片");
			}
			String id = newId();
			attachments.put(id, file);
			return data.put("attachment", new JSONObject().put("attachment_id", id).put("business_flag", p.getOrDefault("attachment.business_flag", "")));
		}
		default:
			return null;
		}
	}

	private boolean bindPush(String staffId, Map<String, String> p) {
		String channel = p.get("baiduPush.channel_id");
		if (channel == null || channel.isEmpty()) {
			return false;
		}
		channels.put(staffId, channel);
		return true;
	}

	// ---- 订单 ----

	private static String typeOf(Map<String, String> p, String prefix) {
		String type = p.getOrDefault(prefix + "order_type", "");
		return type.isEmpty() ? "COMMODITY" : type;
	}

	/** 员工的订单, 按参数 order_type(默认COMMODITY)、order_status(空为全部)和 order_id(只要更大的), 按 order_id 升序 */
	private List<JSONObject> orders(String staffId, Map<String, String> p, String prefix) {
		String type = typeOf(p, prefix);
		String status = p.getOrDefault(prefix + "order_status", "");
		String after = p.getOrDefault(prefix + "order_id", "");
		// Empty means no lower bound. A non-integer is refused, and so is a literal "-1", because
		// -1 also marks failure. "10003" keeps only ids from 10004 up.
		long afterId = after.isEmpty() ? Long.MIN_VALUE : number(after, -1);
		if (afterId == -1) {
			throw new Refused("订单号格式不正确");
		}
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject o : select("orders", "seller_id", staffId)) {
			if (o.optString("order_type").equals(type) && (status.isEmpty() || o.optString("order_status").equals(status))
					&& Long.parseLong(o.optString("order_id")) > afterId) {
				list.add(o);
			}
		}
		list.sort(Comparator.comparingLong(o -> Long.parseLong(o.optString("order_id"))));
		return list;
	}

	private JSONArray orderRows(List<JSONObject> orders) throws JSONException {
		JSONArray list = new JSONArray();
		for (JSONObject o : orders) {
			list.put(pick(o, "order_id", "order_number", "order_type", "order_status", "create_datetime", "seller_name")
					.put("status_text", STATUS_TEXT.get(o.optString("order_status"))).put("order_price", orderPrice(o)));
		}
		return list;
	}

	private static BigDecimal itemPrice(JSONObject item) {
		// Each line is rounded to 2 places before summing. A unit price of "2.5" times "3" gives
		// 7.50.
		return new BigDecimal(item.optString("tuangou_unitprice")).multiply(new BigDecimal(item.optString("tuangou_number")))
				.setScale(2, RoundingMode.HALF_UP);
	}

	private static String orderPrice(JSONObject order) {
		// Scale 2, so an order with an empty body totals "0.00".
		BigDecimal sum = BigDecimal.ZERO.setScale(2);
		JSONArray body = order.optJSONArray("body");
		for (int i = 0; i < body.length(); i++) {
			sum = sum.add(itemPrice(body.optJSONObject(i)));
		}
		return sum.toPlainString();
	}

	private JSONObject ownOrder(String staffId, String orderId) {
		JSONObject order = find("orders", "order_id", orderId);
		if (order == null || !order.optString("seller_id").equals(staffId)) {
			throw new Refused("订单不存在");
		}
		return order;
	}

	private JSONObject orderDetail(JSONObject order) throws JSONException {
		JSONObject header = pick(order, "order_id", "order_number", "order_type", "order_status", "customer_name", "customer_tel",
				"customer_address", "user_mobile", "deliver_time", "pay_text", "order_summary");
		if (order.has("order_info")) {
			// order_info goes out as its JSON text, a string, not a nested object.
			header.put("order_info", order.opt("order_info").toString());
		}
		header.put("order_price", orderPrice(order));
		JSONArray items = new JSONArray();
		JSONArray body = order.optJSONArray("body");
		for (int i = 0; i < body.length(); i++) {
			JSONObject item = body.optJSONObject(i);
			items.put(pick(item, "tuangou_title", "tuangou_number", "commodity_unit", "tuangou_unitprice", "tuangou_code", "tuangou_property")
					.put("tuangou_price", itemPrice(item).toPlainString()));
		}
		return new JSONObject().put("orderHeader", header).put("orderBody", items);
	}

	/** 接单/结单/取消: 订单须处于 from 的某个状态 */
	private JSONObject changeStatus(String staffId, Map<String, String> p, String to, String... from) throws JSONException {
		JSONObject order = ownOrder(staffId, p.get("orderHeader.order_id"));
		String status = order.optString("order_status");
		if (!Arrays.asList(from).contains(status)) {
			throw new Refused("订单" + STATUS_TEXT.get(status) + "，不能进行此操作");
		}
		order.put("order_status", to);
		return new JSONObject();
	}

	// ---- 商品分类和商品 ----

	private JSONObject ownType(String staffId, String typeId) {
		JSONObject type = find("commodityTypes", "type_id", typeId);
		if (type == null || !type.optString("seller_id").equals(staffId)) {
			throw new Refused("商品分类不存在");
		}
		return type;
	}

	private static JSONObject fillType(JSONObject type, Map<String, String> p) throws JSONException {
		String text = required(p, "commodityType.type_text", "请填写分类名称").trim();
		String order = p.getOrDefault("commodityType.type_order", "").trim();
		// An empty order is allowed and stored as "". Negative or non-integer values are refused.
		if (!order.isEmpty() && number(order, -1) < 0) {
			throw new Refused("排序号必须是数字");
		}
		String sellWay = p.getOrDefault("commodityType.sell_way", "");
		if (!Arrays.asList("IN", "OUT", "INOUT").contains(sellWay)) {
			throw new Refused("请选择售卖方式");
		}
		return type.put("type_text", text).put("type_order", order).put("sell_way", sellWay);
	}

	/** 新商品: 所有 tuangou.* 参数, 图片取 imgsbox_add_ids 的已上传附件, 等待审核 */
	private JSONObject newGoods(String staffId, Map<String, String> p) throws JSONException {
		required(p, "tuangou.tuangou_title", "请填写商品标题");
		ownType(staffId, p.get("tuangou.commodity_type"));
		required(p, "tuangou.commodity_unit", "请填写商品计量单位");
		String image = p.get("imgsbox_add_ids");
		// imgsbox_add_ids must be exactly one id of an attachment already uploaded.
		if (image == null || !attachments.containsKey(image)) {
			throw new Refused("请上传商品图片");
		}
		JSONObject goods = new JSONObject();
		// Every tuangou.* parameter is copied as sent. The puts below then overwrite any
		// client-sent prices, tuangou_id, seller_id or status_text.
		for (Map.Entry<String, String> e : p.entrySet()) {
			if (e.getKey().startsWith("tuangou.")) {
				goods.put(e.getKey().substring("tuangou.".length()), e.getValue());
			}
		}
		goods.put("original_price", money(p.get("tuangou.original_price"))).put("tuangou_price", money(p.get("tuangou.tuangou_price")));
		return goods.put("tuangou_id", newId()).put("seller_id", staffId).put("imgsbox_add_ids", image).put("status_text", "待审核");
	}

	private static String money(String value) {
		try {
			// Null, blank, non-numeric and negative prices are all refused. "12.345" becomes
			// "12.35" and "5" becomes "5.00".
			BigDecimal price = new BigDecimal(value.trim());
			if (price.signum() >= 0) {
				return price.setScale(2, RoundingMode.HALF_UP).toPlainString();
			}
		} catch (RuntimeException e) {
			// 下面拒绝
		}
		throw new Refused("价格格式不正确");
	}

	// ---- 页面 ----

	private void page(HttpExchange ex, String name) throws IOException, JSONException {
		// With no session the id is null, and find returns null.
		JSONObject staff = find("staff", "staff_id", sessions.get(sessionId(ex)));
		String html;
		if (name.equals("login.jsp")) {
			html = loginPage(staff == null ? "" : staff.optString("login_name"));
		} else if (staff == null) {
			// Every page except the login page needs a session.
			ex.getResponseHeaders().set("Location", ROOT + PAGES + "login.jsp");
			send(ex, 302, "text/html;charset=UTF-8", new byte[0]);
			return;
		} else if (name.equals("navigation.jsp")) {
			html = "<h3>" + esc(staff.optString("real_name")) + "，您好</h3><ul>"
					+ "<li><a href=\"commodityOrderList.jsp\">商品订单</a></li>"
					+ "<li><a href=\"roomsOrderList.jsp\">标间订单</a></li>"
					+ "<li><a href=\"xiyiOrderList.jsp\">洗衣订单</a></li></ul>";
		} else if (name.equals("commodityOrderList.jsp")) {
			html = ordersPage(staff, "COMMODITY", "商品订单");
		} else if (name.equals("roomsOrderList.jsp")) {
			html = ordersPage(staff, "ROOMS", "标间订单");
		} else if (name.equals("xiyiOrderList.jsp")) {
			html = ordersPage(staff, "XIYI", "洗衣订单");
		} else {
			send(ex, 404, "text/plain;charset=UTF-8", ("no page " + name).getBytes(StandardCharsets.UTF_8));
			return;
		}
		String doc = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>卖家中心</title></head><body>" + html + "</body></html>";
		send(ex, 200, "text/html;charset=UTF-8", doc.getBytes(StandardCharsets.UTF_8));
	}

	/** 登录表单: 向登录动作提交, 成功后告诉应用(androidSeller.loginSuccess)并进入导航页 */
	private static String loginPage(String loginName) {
		// The relative URL resolves from /seller/2.0/zlydSeller/ to
		// /seller/android/seller/login.action. The cookie set in the reply then covers the
		// navigation page. androidSeller exists only where the app exposes that bridge.
		return "<h3>卖家登录</h3><form id=\"loginForm\">"
				+ "<p>用户名 <input id=\"login_name\" name=\"login_name\" value=\"" + esc(loginName) + "\"></p>"
				+ "<p>密码 <input id=\"password\" name=\"password\" type=\"password\"></p>"
				+ "<p><button type=\"submit\">登录</button></p><p id=\"msg\"></p></form>\n<script>\n"
				+ "document.getElementById('loginForm').onsubmit = function () {\n"
				+ "\tvar name = document.getElementById('login_name').value, pwd = document.getElementById('password').value;\n"
				+ "\tvar xhr = new XMLHttpRequest();\n"
				+ "\txhr.open('POST', '../../android/seller/login.action');\n"
				+ "\txhr.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded; charset=UTF-8');\n"
				+ "\txhr.onload = function () {\n"
				+ "\t\tvar res = JSON.parse(xhr.responseText);\n"
				+ "\t\tif (!res.success) { document.getElementById('msg').textContent = res.data.msg; return; }\n"
				+ "\t\tvar s = res.data.staff;\n"
				+ "\t\tif (window.androidSeller) window.androidSeller.loginSuccess(String(s.staff_id), s.agent_id == null ? '' : String(s.agent_id), s.real_name, name, pwd);\n"
				+ "\t\twindow.location.href = 'navigation.jsp';\n"
				+ "\t};\n"
				+ "\txhr.send('login_name=' + encodeURIComponent(name) + '&password=' + encodeURIComponent(pwd));\n"
				+ "\treturn false;\n"
				+ "};\n</script>";
	}

	/** 会话员工该类型的订单, 最新的在前 */
	private String ordersPage(JSONObject staff, String type, String title) throws JSONException {
		// The page passes unprefixed keys, so prefix is "".
		Map<String, String> p = Map.of("order_type", type);
		List<JSONObject> orders = orders(staff.optString("staff_id"), p, "");
		Collections.reverse(orders);
		StringBuilder sb = new StringBuilder("<h3>" + title + "</h3>");
		if (orders.isEmpty()) {
			sb.append("<p>暂无订单</p>");
		}
		sb.append("<ul>");
		for (JSONObject o : orders) {
			String tel = o.optString("customer_tel");
			sb.append("<li class=\"").append(o.optString("order_status")).append("\">").append(esc(o.optString("order_number")))
					.append(" ").append(STATUS_TEXT.get(o.optString("order_status")))
					.append(" ").append(orderPrice(o)).append("元 ").append(esc(o.optString("create_datetime")))
					.append(" ").append(esc(o.optString("customer_name")))
					.append(" <a href=\"tel:").append(esc(tel)).append("\">").append(esc(tel)).append("</a></li>");
		}
		return sb.append("</ul><p><a href=\"navigation.jsp\">返回</a></p>").toString();
	}

	private static String esc(String s) {
		// "&" is replaced first so the entities added after it are not escaped twice. Single
		// quotes are left alone because every attribute here uses double quotes.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---- 数据和请求的小工具 ----

	private String newId() {
		// Callers must hold the server's monitor; all current ones do.
		return String.valueOf(nextId++);
	}

	/** 表中第一条 key 等于 value 的记录 */
	private JSONObject find(String table, String key, String value) {
		List<JSONObject> list = select(table, key, value);
		return list.isEmpty() ? null : list.get(0);
	}

	private List<JSONObject> select(String table, String key, String value) {
		List<JSONObject> list = new ArrayList<>();
		JSONArray rows = db.optJSONArray(table);
		// A null value matches nothing, so a missing parameter finds no row. equals also fails on
		// non-string JSON values, so ids in the seed must be strings.
		for (int i = 0; value != null && i < rows.length(); i++) {
			JSONObject row = rows.optJSONObject(i);
			if (value.equals(row.opt(key))) {
				list.add(row);
			}
		}
		return list;
	}

	private void remove(String table, JSONObject row) {
		JSONArray rows = db.optJSONArray(table);
		for (int i = 0; i < rows.length(); i++) {
			// Compares by identity, so only that exact row object is removed.
			if (rows.opt(i) == row) {
				rows.remove(i);
				return;
			}
		}
	}

	/** 只取给定字段的新对象(没有的字段不取, JSON null 照留) */
	private static JSONObject pick(JSONObject from, String... keys) throws JSONException {
		JSONObject to = new JSONObject();
		for (String key : keys) {
			if (from.has(key)) {
				to.put(key, from.opt(key));
			}
		}
		return to;
	}

	private static JSONObject copy(JSONObject row) {
		try {
			// The round trip through text makes a deep copy.
			return row == null ? null : new JSONObject(row.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String required(Map<String, String> p, String key, String msg) {
		String value = p.get(key);
		// Whitespace-only counts as missing, but the value is returned untrimmed.
		if (value == null || value.trim().isEmpty()) {
			throw new Refused(msg);
		}
		return value;
	}

	private static int number(String s, int fallback) {
		try {
			// Null, blank, non-integer or out-of-int-range input gives the fallback.
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	private static String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x));
		}
		return sb.toString();
	}

	private static String sessionId(HttpExchange ex) {
		List<String> headers = ex.getRequestHeaders().get("Cookie");
		// There may be several Cookie headers; the first JSESSIONID found wins.
		for (String header : headers == null ? List.<String>of() : headers) {
			for (String c : header.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals("JSESSIONID")) {
					return kv[1];
				}
			}
		}
		return null;
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		if (s == null || s.isEmpty()) {
			return m;
		}
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String key = i < 0 ? pair : pair.substring(0, i);
			// A key without "=" maps to "". A repeated key keeps its last value. URLDecoder turns
			// "+" into a space.
			m.put(URLDecoder.decode(key, StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	/** multipart/form-data: 文本字段进 fields(UTF-8), 带 filename 的部分进 files */
	private static void multipart(byte[] body, String contentType, Map<String, String> fields, Map<String, byte[]> files) {
		// Accepts the boundary quoted or bare.
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
		if (!bm.find()) {
			throw new Refused("缺少multipart boundary");
		}
		// ISO-8859-1 maps each char to one byte, so the delimiter matches the raw bytes.
		byte[] delim = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		// The body starts with "--boundary" and no CRLF before it. Prepending CRLF lets the first
		// boundary match the same delimiter as the rest.
		byte[] data = new byte[body.length + 2];
		data[0] = '\r';
		data[1] = '\n';
		System.arraycopy(body, 0, data, 2, body.length);
		byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		// Requiring ";" before name keeps the pattern from matching the tail of "filename=".
		Pattern namePattern = Pattern.compile(";\\s*name=\"([^\"]*)\"");
		int pos = indexOf(data, delim, 0);
		// Two bytes must follow the delimiter for the "--" or CRLF check.
		while (pos >= 0 && pos + delim.length + 2 <= data.length) {
			int start = pos + delim.length;
			// "--" right after the delimiter marks the closing boundary.
			if (data[start] == '-' && data[start + 1] == '-') {
				break;
			}
			// Skips the CRLF that ends the boundary line.
			start += 2;
			int next = indexOf(data, delim, start);
			int head = indexOf(data, headEnd, start);
			// A part whose header end is missing or lies past the next delimiter stops parsing.
			// Parts read so far are kept.
			if (next < 0 || head < 0 || head > next) {
				break;
			}
			String headers = new String(data, start, head - start, StandardCharsets.UTF_8);
			// The CRLF before the next boundary belongs to the delimiter, so it is not part of the
			// content.
			byte[] content = Arrays.copyOfRange(data, head + headEnd.length, next);
			Matcher nm = namePattern.matcher(headers);
			if (nm.find()) {
				// A filename makes the part a file, even when it is empty.
				if (headers.contains("filename=")) {
					files.put(nm.group(1), content);
				} else {
					fields.put(nm.group(1), new String(content, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer:
		for (int i = from; i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (data[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** 版本检查指向的小安装包(zip) */
	private static byte[] buildApk(String versionName) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			// A one-entry zip whose version.txt holds the version name.
			zip.putNextEntry(new ZipEntry("version.txt"));
			zip.write(versionName.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return out.toByteArray();
	}

	private static void reply(HttpExchange ex, boolean success, JSONObject data) throws IOException, JSONException {
		String json = new JSONObject().put("success", success).put("data", data).toString();
		send(ex, 200, "application/json;charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// For HttpServer, -1 means no body; 0 would mean a chunked body.
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			ex.getResponseBody().write(body);
		}
	}
}
