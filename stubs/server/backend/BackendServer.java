/*
 * Replacement for the app's backend, which can't be had here: a small HTTP server with its state in
 * memory that answers the one API endpoint (POST /index.php/Home/index/index, form field "parms" holding
 * the JSON whose "method" chooses the action) as the app calls it, and serves the image paths it
 * hands out, the agreement/about/slide/message/share pages and the version file the update stand-in reads.
 * The JVM proxy setting (http.proxyHost/http.proxyPort) sends every host of the app here, so requests
 * arrive in absolute form and are routed on the URI's path only.
 *
 * The SMS gateway is missing: codes are printed ("[sms] <phone> code <code>") and read with lastCode().
 * The admin side of the backend is the public operator methods (approveTeacher, addBalance, ...).
 * Online payments are created pending and never confirmed here (the billing stand-ins answer unpaid).
 */
package backend;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class BackendServer {

	public static final String API = "/index.php/Home/index/index";
	private static final String HOST = "http://tutors.example";
	private static final String DEFAULT_HEAD = "/Uploads/head/default.png";
	private static final String KICKED = "您的账号已在其他设备登录，请重新登录";

	private static final String[] STUDENT_FIELDS = { "st_name", "st_age", "st_school", "st_phone", "st_sex", "grade_id", "a_id" };
	private static final String[] TEACHER_FIELDS = { "te_name", "te_age", "te_schoolage", "te_qq", "te_phone", "te_school", "te_sex", "a_id", "te_remark" };
	/** Card number prefix (BIN) to bank name. */
	private static final String[][] BANKS = { { "622202", "中国工商银行" }, { "621226", "中国工商银行" }, { "622848", "中国农业银行" },
			{ "622700", "中国建设银行" }, { "621700", "中国建设银行" }, { "601382", "中国银行" }, { "621661", "中国银行" },
			{ "622588", "招商银行" }, { "621483", "招商银行" }, { "622262", "交通银行" }, { "621799", "中国邮政储蓄银行" } };

	static class User {
		String id, phone, pass, imei = "", bankcard = "", bank = "", bankname = "";
		BigDecimal account = BigDecimal.ZERO;
		int degree; // 1 = teacher
		int teastatus; // application: 0 none, 1 pending, 2 approved, 3 rejected
		final Map<String, String> profile = new HashMap<String, String>(); // the st_* columns, st_id == u_id
		Teacher teacher;
	}

	static class Teacher {
		String id;
		User user;
		final Map<String, String> profile = new HashMap<String, String>(); // the te_* columns
	}

	static class Course {
		String id, title, gradeId, subjectId;
		BigDecimal price;
		Teacher teacher;
		boolean deleted;
	}

	static class Fav {
		String id;
		User student;
		Teacher teacher;
		long created;
		boolean active;
	}

	static class Order {
		String id, title, time, gettime = "", returntime = "", getReason = "", returnReason = "";
		Course course;
		User buyer;
		int num, status, getstatus, returnstatus, praisestatus = 2;
		BigDecimal price, money, gain = BigDecimal.ZERO, getmoney = BigDecimal.ZERO, returnmoney = BigDecimal.ZERO;
	}

	static class Payment {
		String ordernum, kind;
		User user;
		BigDecimal amount;
		JSONObject params;
		boolean paid;
	}

	static class Comment {
		String id, text, time, reply = "";
		Teacher teacher;
		User student;
		Order order;
		int star;
	}

	static class Ledger {
		User user;
		String money, type, time;
	}

	static class Msg {
		String id, title, comment, link, status, time, remark;
	}

	static class Inbox {
		String id;
		User user;
		Msg msg;
		boolean read;
	}

	static class Part {
		String name, filename;
		byte[] data;
	}

	private HttpServer http;
	private ExecutorService pool;
	private final Random rnd = new Random();
	private int newestVersion = 1;

	private final List<String[]> grades = new ArrayList<String[]>(); // id, name, phase
	private final List<String[]> subjects = new ArrayList<String[]>(); // id, name
	private final List<String[]> areas = new ArrayList<String[]>(); // id, name
	private final List<String[]> slides = new ArrayList<String[]>(); // id, image path, name
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, Teacher> teachers = new LinkedHashMap<String, Teacher>();
	private final Map<String, String[]> codes = new HashMap<String, String[]>(); // phone -> code, expiry
	private final List<Course> courses = new ArrayList<Course>();
	private final List<Fav> favs = new ArrayList<Fav>();
	private final List<Order> orders = new ArrayList<Order>();
	private final List<Payment> payments = new ArrayList<Payment>();
	private final List<Comment> comments = new ArrayList<Comment>();
	private final List<Ledger> ledger = new ArrayList<Ledger>();
	private final List<Msg> messages = new ArrayList<Msg>();
	private final List<Inbox> inbox = new ArrayList<Inbox>();
	private final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();
	private int userSeq, teacherSeq = 500, courseSeq, favSeq, orderSeq, commentSeq, inboxSeq, uploadSeq;
	private long clock;

	public BackendServer() {
		String[] gradeNames = { "一年级", "二年级", "三年级", "四年级", "五年级", "六年级", "初一", "初二", "初三", "高一", "高二", "高三" };
		for (int i = 0; i < gradeNames.length; i++) {
			grades.add(new String[] { String.valueOf(i + 1), gradeNames[i], String.valueOf(i < 6 ? 1 : i < 9 ? 2 : 3) });
		}
		String[] subjectNames = { "语文", "数学", "英语", "物理", "化学", "生物", "历史", "地理", "政治" };
		for (int i = 0; i < subjectNames.length; i++) {
			subjects.add(new String[] { String.valueOf(i + 1), subjectNames[i] });
		}
		String[] areaNames = { "东城区", "西城区", "朝阳区", "海淀区", "丰台区" };
		for (int i = 0; i < areaNames.length; i++) {
			areas.add(new String[] { String.valueOf(i + 1), areaNames[i] });
		}
		slides.add(new String[] { "1", "/Uploads/slide/1.png", "暑期名师一对一" });
		slides.add(new String[] { "2", "/Uploads/slide/2.png", "新用户首课优惠" });
		messages.add(msg("1", "欢迎加入", "欢迎使用上门家教平台，在这里您可以找到合适的老师，也可以申请成为老师。", "", "0", "欢迎使用上门家教平台"));
		messages.add(msg("2", "新用户活动", "", HOST + "/index.php/Home/Web/msg?id=2", "1", "新用户首课优惠活动进行中"));

		String md5 = "e10adc3949ba59abbe56e057f20f883e"; // MD5 of "123456", as the client sends it
		User tu = newUser("13900000001", md5);
		tu.profile.put("st_name", "王老师");
		tu.profile.put("a_id", "4");
		tu.degree = 1;
		tu.teastatus = 2;
		Teacher t = newTeacher(tu);
		t.profile.put("te_name", "王老师");
		t.profile.put("te_age", "35");
		t.profile.put("te_schoolage", "10");
		t.profile.put("te_school", "北京师范大学");
		t.profile.put("te_remark", "十年一线教学经验，擅长中小学数学、英语和物理辅导。");
		t.profile.put("te_headurl", "/Uploads/head/teacher1.png");
		t.profile.put("te_teaching", "[{\"week\":\"星期一\",\"time\":\"3\"},{\"week\":\"星期二\",\"time\":\"\"},{\"week\":\"星期三\",\"time\":\"3\"},"
				+ "{\"week\":\"星期四\",\"time\":\"\"},{\"week\":\"星期五\",\"time\":\"3\"},{\"week\":\"星期六\",\"time\":\"1,2\"},{\"week\":\"星期天\",\"time\":\"1,2\"}]");
		t.profile.put("te_unlinestatus", "2");
		t.profile.put("te_cardimg", "/Uploads/cert/card1.png");
		t.profile.put("te_teaimg", "/Uploads/cert/tea1.png");
		t.profile.put("te_edcimg", "/Uploads/cert/edc1.png");
		for (String w : new String[] { "card", "tea", "edc" }) {
			t.profile.put("te_" + w + "status", "2");
			t.profile.put("te_" + w + "time", date());
		}
		Course c1 = newCourse(t, "小学数学思维提高", "5", "2", "80");
		newCourse(t, "初二英语同步辅导", "8", "3", "100");
		Course c3 = newCourse(t, "初三数学中考复习", "9", "2", "120");
		newCourse(t, "高三物理冲刺", "12", "4", "150");

		User su = newUser("13900000002", md5);
		su.profile.put("st_name", "李华");
		su.profile.put("grade_id", "8");
		su.profile.put("a_id", "3");
		Comment m1 = seedComment(newOrder(su, c1, 2), 5, "老师讲解很细致，孩子进步很大！");
		m1.reply = "谢谢认可，继续加油！";
		seedComment(newOrder(su, c3, 2), 4, "讲得很清楚，作业批改也认真。");
	}

	private Comment seedComment(Order o, int star, String text) {
		o.gain = o.money;
		o.status = 1;
		o.praisestatus = 3;
		o.buyer.account = o.buyer.account.add(o.money); // the seed orders were bought with a top-up
		addLedger(o.buyer, "+" + money(o.money), "充值");
		addLedger(o.buyer, "-" + money(o.money), "购买课程");
		pay(o.course.teacher.user, o.money, "课时费");
		o.buyer.account = o.buyer.account.subtract(o.money);
		return newComment(o, star, text);
	}

	/* ======================================== server ======================================== */

	/** Binds to 127.0.0.1 on a free port and starts serving; returns the port. */
	public int start() throws IOException {
		image(DEFAULT_HEAD, 96, 96, new Color(0xBDBDBD));
		image("/Uploads/head/teacher1.png", 96, 96, new Color(0x42A5F5));
		image("/Uploads/slide/1.png", 640, 240, new Color(0xFF9800));
		image("/Uploads/slide/2.png", 640, 240, new Color(0x4CAF50));
		image("/Uploads/cert/card1.png", 320, 200, new Color(0x90A4AE));
		image("/Uploads/cert/tea1.png", 320, 200, new Color(0xA1887F));
		image("/Uploads/cert/edc1.png", 320, 200, new Color(0x9575CD));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		pool = Executors.newFixedThreadPool(4);
		http.setExecutor(pool);
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		http.start();
		return http.getAddress().getPort();
	}

	public void stop() {
		if (http != null) {
			http.stop(0);
			pool.shutdownNow();
			http = null;
		}
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path == null) {
				path = "";
			}
			String lower = path.toLowerCase();
			if (path.equalsIgnoreCase(API)) {
				api(ex);
			} else if (path.equals("/update/version")) {
				JSONObject v = new JSONObject();
				synchronized (this) {
					v.put("versionCode", newestVersion);
					v.put("versionName", "1." + (newestVersion - 1));
				}
				v.put("updateLog", "修复已知问题，优化使用体验。");
				send(ex, 200, "application/json; charset=utf-8", v.toString());
			} else if (images.containsKey(path)) {
				byte[] b = images.get(path);
				ex.getResponseHeaders().set("Content-Type", isPng(b) ? "image/png" : "image/jpeg");
				ex.sendResponseHeaders(200, b.length);
				ex.getResponseBody().write(b);
			} else if (lower.equals("/index.php/home/web/agree")) {
				send(ex, 200, "text/html; charset=utf-8", page("用户协议", "欢迎使用上门家教平台。注册即表示您同意遵守平台规则，"
						+ "如实填写个人资料，不发布违法或虚假信息。课程费用由平台代为保管，授课完成后按学生确认结算给老师。"));
			} else if (lower.equals("/index.php/home/web/about")) {
				send(ex, 200, "text/html; charset=utf-8", page("关于我们", "上门家教平台为家长和学生提供优质的上门家教服务，"
						+ "老师均经过身份与资质审核。客服邮箱：service@tutors.example"));
			} else if (lower.equals("/index.php/home/web/slide")) {
				send(ex, 200, "text/html; charset=utf-8", page("活动详情", "活动 " + query(ex, "id") + "：优秀老师一对一上门辅导，欢迎预约。"));
			} else if (lower.equals("/index.php/home/web/msg")) {
				send(ex, 200, "text/html; charset=utf-8", page("消息详情", "新用户首次购买课程可享受优惠，活动详情请咨询客服。"));
			} else if (lower.equals("/index.php/home/web/download")) {
				send(ex, 200, "text/html; charset=utf-8", page("下载", "找家教，上门辅导，就用上门家教平台。"));
			} else {
				send(ex, 404, "text/plain; charset=utf-8", "not found");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	private void api(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		Map<String, String> form = new HashMap<String, String>();
		List<Part> files = new ArrayList<Part>();
		form(ex.getRequestURI().getRawQuery(), form);
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		if (ct != null && ct.toLowerCase().startsWith("multipart/")) {
			multipart(body, ct, form, files);
		} else {
			form(new String(body, StandardCharsets.UTF_8), form);
		}
		JSONObject answer;
		try {
			String parms = form.get("parms");
			answer = call(new JSONObject(parms == null ? "{}" : parms), files);
		} catch (JSONException e) {
			answer = res(0, "参数错误", "");
		} catch (RuntimeException e) {
			e.printStackTrace();
			answer = res(0, "服务器繁忙，请稍后再试", "");
		}
		ex.getResponseHeaders().set("Cache-Control", "no-store");
		send(ex, 200, "application/json; charset=utf-8", answer.toString());
	}

	/* ======================================== methods ======================================== */

	synchronized JSONObject call(JSONObject p, List<Part> files) throws JSONException {
		String method = s(p, "method");
		String wid = s(p, "workerid");
		if (!wid.isEmpty()) {
			User w = users.get(wid);
			if (w != null && !w.imei.isEmpty() && !w.imei.equals(s(p, "imei"))) {
				return res(100, KICKED, "");
			}
		}
		User me = users.get(s(p, "uid").isEmpty() ? wid : s(p, "uid"));
		Teacher myTeacher = me == null ? null : me.teacher;
		switch (method) {
		case "verCode": {
			String phone = s(p, "phone");
			if (phone.isEmpty()) {
				return res(0, "请输入手机号", "");
			}
			String code = String.format("%06d", rnd.nextInt(1000000));
			codes.put(phone, new String[] { code, String.valueOf(System.currentTimeMillis() + 10 * 60 * 1000L) });
			System.out.println("[sms] " + phone + " code " + code);
			return res(1, "验证码已发送", "");
		}
		case "uRegister":
		case "uForgetPass": {
			String phone = s(p, "phone");
			String[] code = codes.get(phone);
			if (code == null || !code[0].equals(s(p, "codenum")) || Long.parseLong(code[1]) < System.currentTimeMillis()) {
				return res(0, "验证码错误或已过期", "");
			}
			User u = byPhone(phone);
			if (method.equals("uRegister")) {
				if (u != null) {
					return res(0, "该手机号已注册", "");
				}
				newUser(phone, s(p, "pass"));
			} else {
				if (u == null) {
					return res(0, "该手机号未注册", "");
				}
				u.pass = hash(s(p, "pass"));
			}
			codes.remove(phone);
			return res(1, method.equals("uRegister") ? "注册成功" : "密码已重置", "");
		}
		case "uLogin": {
			User u = byPhone(s(p, "phone"));
			if (u == null || !u.pass.equals(hash(s(p, "pass")))) {
				return res(0, "手机号或密码错误", "");
			}
			u.imei = s(p, "imei");
			return res(1, "登录成功", bundle(u));
		}
		case "getUserInfo":
			if (me == null) {
				return res(100, "登录已失效，请重新登录", "");
			}
			return res(1, "", bundle(me));
		case "getSlide": {
			JSONObject d = o("teacher", courseRows(page(listed("", "", "", false), p)));
			if (n(p, "page", 1) == 1) {
				JSONArray a = new JSONArray();
				for (String[] sl : slides) {
					a.put(o("s_id", sl[0], "s_url", sl[1], "s_name", sl[2], "s_link", HOST + "/index.php/Home/Web/slide?id=" + sl[0]));
				}
				d.put("slide", a);
			}
			return res(1, "", d);
		}
		case "getTeacherList":
			return res(1, "", courseRows(page(listed(s(p, "gradeid"), s(p, "subjectid"), s(p, "aid"), "1".equals(s(p, "order"))), p)));
		case "getGrade": {
			JSONArray a = new JSONArray();
			for (String[] g : grades) {
				a.put(o("grade_id", g[0], "grade_name", g[1]));
			}
			return res(1, "", a);
		}
		case "getSubject":
			return res(1, "", pairs(subjects, "subject_id", "subject_name"));
		case "getArea":
			return res(1, "", pairs(areas, "a_id", "a_name"));
		case "getTeaCouCom": {
			Teacher t = teachers.get(s(p, "teid"));
			if (t == null) {
				return res(0, "该老师不存在", "");
			}
			Fav fav = fav(users.get(s(p, "stid")), t);
			JSONObject te = o("te_headurl", t.profile.get("te_headurl"), "te_age", t.profile.get("te_age"), "te_schoolage", t.profile.get("te_schoolage"),
					"te_school", t.profile.get("te_school"), "te_name", t.profile.get("te_name"), "iscollected", fav != null && fav.active ? fav.id : "0",
					"te_phone", t.profile.get("te_phone"), "te_remark", t.profile.get("te_remark"), "te_unlinestatus", t.profile.get("te_unlinestatus"),
					"te_teaching", t.profile.get("te_teaching"));
			JSONArray cs = new JSONArray();
			for (Course c : courses) {
				if (c.teacher == t && !c.deleted) {
					cs.put(o("tc_id", c.id, "te_id", t.id, "tc_title", c.title, "tc_price", c.price, "grade_name", gradeName(c.gradeId),
							"subject_name", name(subjects, c.subjectId)));
				}
			}
			return res(1, "", o("teacher", te, "course", cs, "comment", commentRows(t, false)));
		}
		case "userCollectTea": {
			User st = users.get(s(p, "stid"));
			Teacher t = teachers.get(s(p, "teid"));
			if (st == null || wid.isEmpty()) {
				return res(0, "请先登录", "");
			}
			if (t == null) {
				return res(0, "该老师不存在", "");
			}
			Fav f = fav(st, t);
			if (f == null) {
				f = new Fav();
				f.id = String.valueOf(++favSeq);
				f.student = st;
				f.teacher = t;
				favs.add(f);
			}
			f.active = true;
			f.created = ++clock;
			return res(1, "收藏成功", "");
		}
		case "cancleCollect": {
			Fav f = null;
			for (Fav x : favs) {
				if (x.active && x.id.equals(s(p, "clid"))) {
					f = x;
				}
			}
			if (f == null && !wid.isEmpty()) { // the detail screen keeps a stale id after collecting: the user's latest one
				for (Fav x : favs) {
					if (x.active && x.student.id.equals(wid) && (f == null || x.created > f.created)) {
						f = x;
					}
				}
			}
			if (f == null) {
				return res(0, "收藏不存在", "");
			}
			f.active = false;
			return res(1, "已取消收藏", "");
		}
		case "getCollectList": {
			if (me == null) {
				return res(0, "请先登录", "");
			}
			List<Fav> mine = new ArrayList<Fav>();
			for (Fav f : favs) {
				if (f.active && f.student == me) {
					mine.add(f);
				}
			}
			Collections.sort(mine, new Comparator<Fav>() {
				@Override
				public int compare(Fav a, Fav b) {
					return Long.compare(b.created, a.created);
				}
			});
			JSONArray a = new JSONArray();
			for (Fav f : page(mine, p)) {
				Map<String, String> tf = f.teacher.profile;
				a.put(o("cl_id", f.id, "te_id", f.teacher.id, "te_name", tf.get("te_name"), "te_phone", tf.get("te_phone"),
						"te_headurl", tf.get("te_headurl"), "te_school", tf.get("te_school"), "te_qq", tf.get("te_qq")));
			}
			return res(1, "", a);
		}
		case "getTeacherReg": {
			Teacher t = teachers.get(s(p, "teid"));
			if (t == null) {
				return res(0, "该老师不存在", "");
			}
			JSONObject d = new JSONObject();
			for (String k : new String[] { "te_cardstatus", "te_cardtime", "te_teastatus", "te_teatime", "te_edcstatus", "te_edctime", "te_otherstatus", "te_othertime" }) {
				d.put(k, t.profile.get(k));
			}
			return res(1, "", d);
		}
		case "userBuyBefore":
		case "userBuyCourse": {
			User buyer = users.get(s(p, "stid"));
			Course c = course(s(p, "tcid"));
			int number = n(p, "number", 0);
			if (buyer == null) {
				return res(0, "请先登录", "");
			}
			if (c == null) {
				return res(0, "该课程不存在", "");
			}
			if (c.teacher.user == buyer) {
				return res(0, "不能购买自己的课程", "");
			}
			if (number <= 0 || !s(p, "number").matches("\\d+")) {
				return res(0, "请输入正确的课时数", "");
			}
			BigDecimal all = c.price.multiply(BigDecimal.valueOf(number));
			if (method.equals("userBuyBefore")) {
				if (buyer.account.signum() <= 0) {
					return res(2, "", o("allprice", all, "account", buyer.account, "money", buyer.account.subtract(all)));
				}
				return res(1, "", o("allprice", all, "account", buyer.account, "money", buyer.account.subtract(all)));
			}
			int way = n(p, "way", 0);
			if (way == 4) {
				if (buyer.account.compareTo(all) < 0) {
					return res(0, "余额不足", "");
				}
				buyer.account = buyer.account.subtract(all);
				addLedger(buyer, "-" + money(all), "购买课程");
				newOrder(buyer, c, number);
				return res(1, "购买成功", "");
			}
			if (way != 2 && way != 3) {
				return res(0, "支付方式错误", "");
			}
			BigDecimal online = way == 3 && buyer.account.compareTo(all) < 0 ? all.subtract(buyer.account) : all;
			return payment("course", buyer, online, p);
		}
		case "userRecharge": {
			BigDecimal m = dec(s(p, "money"));
			if (me == null) {
				return res(0, "请先登录", "");
			}
			if (m == null || m.signum() <= 0) {
				return res(0, "请输入正确的金额", "");
			}
			return payment("recharge", me, m, p);
		}
		case "getConsumeList": {
			if (me == null) {
				return res(0, "请先登录", "");
			}
			List<Ledger> mine = new ArrayList<Ledger>();
			for (Ledger l : ledger) {
				if (l.user == me) {
					mine.add(0, l);
				}
			}
			JSONArray a = new JSONArray();
			for (Ledger l : page(mine, p)) {
				a.put(o("c_money", l.money, "c_type", l.type, "c_time", l.time));
			}
			return res(1, "", a);
		}
		case "userWithDraw": {
			BigDecimal m = dec(s(p, "money"));
			if (me == null) {
				return res(0, "请先登录", "");
			}
			if (me.bankcard.isEmpty()) {
				return res(0, "请先绑定银行卡", "");
			}
			if (m == null || m.signum() <= 0) {
				return res(0, "请输入正确的金额", "");
			}
			if (m.compareTo(me.account) > 0) {
				return res(0, "余额不足", "");
			}
			me.account = me.account.subtract(m);
			addLedger(me, "-" + money(m), "提现");
			return res(1, "提现申请已提交", "");
		}
		case "cardIsBank":
			for (String[] b : BANKS) {
				if (s(p, "card").startsWith(b[0])) {
					return res(1, "", b[1]);
				}
			}
			return res(0, "无法识别该银行卡", "");
		case "bindBankCard":
			if (me == null) {
				return res(0, "请先登录", "");
			}
			me.bankcard = s(p, "card");
			me.bankname = s(p, "name");
			me.bank = s(p, "bank");
			return res(1, "绑定成功", "");
		case "secureBankCard":
			if (me == null) {
				return res(0, "请先登录", "");
			}
			me.bankcard = "";
			me.bankname = "";
			me.bank = "";
			return res(1, "解绑成功", "");
		case "alterStudent":
		case "alterTeacher": {
			boolean student = method.equals("alterStudent");
			String type = s(p, "type");
			if (me == null) {
				return res(0, "请先登录", "");
			}
			if (!student && myTeacher == null) {
				return res(0, "您还不是老师", "");
			}
			if (!contains(student ? STUDENT_FIELDS : TEACHER_FIELDS, type)) {
				return res(0, "参数错误", "");
			}
			(student ? me.profile : myTeacher.profile).put(type, s(p, "content"));
			return res(1, "修改成功", "");
		}
		case "altStudentHead":
		case "altTeacherHead": {
			if (me == null) {
				return res(0, "请先登录", "");
			}
			if (method.equals("altTeacherHead") && myTeacher == null) {
				return res(0, "您还不是老师", "");
			}
			logUpload(method, files);
			if (files.isEmpty()) {
				return res(0, "请选择图片", "");
			}
			boolean st = method.equals("altStudentHead");
			String path = store("/Uploads/head/" + (st ? "s" + me.id : "t" + myTeacher.id) + "_", files.get(0).data);
			(st ? me.profile : myTeacher.profile).put(st ? "st_headurl" : "te_headurl", path);
			return res(1, "头像上传成功", path);
		}
		case "getTeaStatus":
			if (me == null) {
				return res(0, "请先登录", "");
			}
			switch (me.teastatus) {
			case 1:
				return res(2, "资料审核中，请耐心等待", "");
			case 2:
				return res(1, "", "");
			case 3:
				return res(0, "审核未通过，请重新提交资料", o("te_cardimg", myTeacher.profile.get("te_cardimg"),
						"te_teaimg", myTeacher.profile.get("te_teaimg"), "te_edcimg", myTeacher.profile.get("te_edcimg")));
			default:
				return res(3, "", "");
			}
		case "submitImg": {
			if (me == null) {
				return res(0, "请先登录", "");
			}
			Map<String, byte[]> got = mapFiles(method, files, "card", "tea", "edc");
			if (!got.containsKey("card")) {
				return res(0, "请上传身份证照片", "");
			}
			Teacher t = myTeacher == null ? newTeacher(me) : myTeacher;
			for (String w : new String[] { "card", "tea", "edc" }) {
				byte[] b = got.get(w);
				t.profile.put("te_" + w + "img", b == null ? "" : store("/Uploads/cert/t" + t.id + "_" + w + "_", b));
				t.profile.put("te_" + w + "status", b == null ? "0" : "1");
				t.profile.put("te_" + w + "time", "");
			}
			me.teastatus = 1;
			return res(1, "资料已提交，请等待审核", "");
		}
		case "unlineStatus":
			if (myTeacher == null) {
				return res(0, "您还不是老师", "");
			}
			myTeacher.profile.put("te_unlinestatus", "1");
			return res(1, "线下认证申请已提交", "");
		case "getWanStatus": {
			Teacher t = teachers.get(s(p, "teid"));
			if (t == null) {
				return res(0, "该老师不存在", "");
			}
			return res(1, "", o("te_cardimg", t.profile.get("te_cardimg"), "te_teaimg", t.profile.get("te_teaimg"), "te_edcimg", t.profile.get("te_edcimg"),
					"te_otherimg", o("otherimg_1", t.profile.get("otherimg_1"), "otherimg_2", t.profile.get("otherimg_2"), "otherimg_3", t.profile.get("otherimg_3")),
					"te_teastatus", t.profile.get("te_teastatus"), "te_edcstatus", t.profile.get("te_edcstatus"), "te_otherstatus", t.profile.get("te_otherstatus")));
		}
		case "WanSanImg": {
			Teacher t = teachers.get(s(p, "teid"));
			if (t == null) {
				return res(0, "该老师不存在", "");
			}
			Map<String, byte[]> got = mapFiles(method, files, "tea", "edc", "otherimg_1", "otherimg_2", "otherimg_3");
			if (got.isEmpty()) {
				return res(0, "请选择图片", "");
			}
			for (Map.Entry<String, byte[]> e : got.entrySet()) {
				String w = e.getKey();
				String path = store("/Uploads/cert/t" + t.id + "_" + w + "_", e.getValue());
				if (w.startsWith("otherimg")) {
					t.profile.put(w, path);
					w = "other";
				} else {
					t.profile.put("te_" + w + "img", path);
				}
				t.profile.put("te_" + w + "status", "1");
				t.profile.put("te_" + w + "time", "");
			}
			return res(1, "资料已提交，请等待审核", "");
		}
		case "setClassTime":
			if (myTeacher == null) {
				return res(0, "您还不是老师", "");
			}
			myTeacher.profile.put("te_teaching", s(p, "week"));
			return res(1, "保存成功", "");
		case "getCourseList": {
			if (myTeacher == null) {
				return res(0, "您还不是老师", "");
			}
			List<Course> mine = new ArrayList<Course>();
			for (Course c : courses) {
				if (c.teacher == myTeacher && !c.deleted) {
					mine.add(0, c);
				}
			}
			JSONArray a = new JSONArray();
			for (Course c : page(mine, p)) {
				a.put(o("tc_id", c.id, "tc_title", c.title, "tc_price", c.price, "grade_id", c.gradeId, "grade_name", gradeName(c.gradeId),
						"subject_id", c.subjectId, "subject_name", name(subjects, c.subjectId)));
			}
			return res(1, "", a);
		}
		case "releaseCourse":
		case "alterCourse": {
			Course c = method.equals("alterCourse") ? course(s(p, "tcid")) : null;
			BigDecimal price = dec(s(p, "price"));
			if (method.equals("releaseCourse") && myTeacher == null) {
				return res(0, "您还不是老师", "");
			}
			if (method.equals("alterCourse") && c == null) {
				return res(0, "该课程不存在", "");
			}
			if (s(p, "title").isEmpty()) {
				return res(0, "请输入课程标题", "");
			}
			if (gradeName(s(p, "gradeid")).isEmpty()) {
				return res(0, "请选择阶段", "");
			}
			if (name(subjects, s(p, "subjectid")).isEmpty()) {
				return res(0, "请选择科目", "");
			}
			if (price == null || price.signum() <= 0) {
				return res(0, "请输入正确的价格", "");
			}
			if (c == null) {
				newCourse(myTeacher, s(p, "title"), s(p, "gradeid"), s(p, "subjectid"), s(p, "price"));
				return res(1, "发布成功", "");
			}
			c.title = s(p, "title");
			c.gradeId = s(p, "gradeid");
			c.subjectId = s(p, "subjectid");
			c.price = price;
			return res(1, "修改成功", "");
		}
		case "delCourse": {
			Course c = course(s(p, "tcid"));
			if (c == null) {
				return res(0, "该课程不存在", "");
			}
			c.deleted = true;
			return res(1, "删除成功", "");
		}
		case "myBuyCourse":
		case "mySellCourse": {
			boolean buyer = method.equals("myBuyCourse");
			User st = users.get(s(p, "stid"));
			Teacher t = teachers.get(s(p, "teid"));
			if (buyer ? st == null : t == null) {
				return res(0, buyer ? "请先登录" : "您还不是老师", "");
			}
			int type = n(p, "type", 0);
			List<Order> list = new ArrayList<Order>();
			for (Order o : orders) {
				if ((buyer ? o.buyer == st : o.course.teacher == t) && o.status == type) {
					list.add(0, o);
				}
			}
			JSONArray a = new JSONArray();
			for (Order o : page(list, p)) {
				a.put(orderRow(o));
			}
			return res(1, "", a);
		}
		case "StuAgreeGet":
		case "StuRefushGet":
		case "StuApplyReturn":
		case "stuPraiseTea":
		case "TeaApplyGet":
		case "TeaAgreeReturn":
		case "TeaRefushReturn":
			return orderAction(method, order(s(p, "pdcid")), p);
		case "getTeaComment":
			if (myTeacher == null) {
				return res(0, "您还不是老师", "");
			}
			return res(1, "", page(commentRows(myTeacher, true), p));
		case "TeaBackStu": {
			Comment c = null;
			for (Comment x : comments) {
				if (x.id.equals(s(p, "tmid"))) {
					c = x;
				}
			}
			if (c == null) {
				return res(0, "该评价不存在", "");
			}
			if (!c.reply.isEmpty()) {
				return res(0, "您已回复过该评价", "");
			}
			if (s(p, "answer").isEmpty()) {
				return res(0, "请输入回复内容", "");
			}
			c.reply = s(p, "answer");
			return res(1, "回复成功", "");
		}
		case "getMsgList": {
			List<Inbox> mine = new ArrayList<Inbox>();
			for (Inbox i : inbox) {
				if (i.user == me) {
					mine.add(0, i);
				}
			}
			JSONArray a = new JSONArray();
			for (Inbox i : page(mine, p)) {
				Msg m = i.msg;
				a.put(o("um_id", i.id, "um_readstatus", i.read ? "1" : "0", "m_title", m.title, "m_comment", m.comment, "m_link", m.link,
						"m_msgstatus", m.status, "m_time", m.time, "m_remark", m.remark));
			}
			return res(1, "", o("msgCount", me == null ? 0 : unread(me), "message", a));
		}
		case "signMessage":
		case "delMessage": {
			Inbox i = null;
			for (Inbox x : inbox) {
				if (x.id.equals(s(p, "umid"))) {
					i = x;
				}
			}
			if (i == null) {
				return res(0, "该消息不存在", "");
			}
			if (method.equals("delMessage")) {
				inbox.remove(i);
				return res(1, "删除成功", "");
			}
			i.read = true;
			return res(1, "", "");
		}
		case "getShareData":
			return res(1, "", o("title", "找家教，上门辅导", "content", "优秀老师一对一上门辅导，快来看看吧！", "link", HOST + "/index.php/Home/Web/download"));
		default:
			return res(0, "unknown method", "");
		}
	}

	/** The order steps of both sides. */
	private JSONObject orderAction(String method, Order o, JSONObject p) throws JSONException {
		if (o == null) {
			return res(0, "订单不存在", "");
		}
		BigDecimal rest = o.money.subtract(o.gain);
		switch (method) {
		case "TeaApplyGet": {
			BigDecimal m = dec(s(p, "money"));
			if (o.status != 0 || o.getstatus == 1) {
				return res(0, "该订单不能申请打款", "");
			}
			if (m == null || m.signum() <= 0 || m.compareTo(rest) > 0) {
				return res(0, "申请金额不能超过" + money(rest) + "元", "");
			}
			o.getstatus = 1;
			o.getmoney = m;
			o.gettime = now();
			return res(1, "申请已提交，等待学生确认", "");
		}
		case "StuAgreeGet":
		case "StuRefushGet":
			if (o.getstatus != 1) {
				return res(0, "没有待确认的打款申请", "");
			}
			if (method.equals("StuRefushGet")) {
				o.getstatus = -1;
				o.getReason = s(p, "reason");
				return res(1, "已拒绝打款", "");
			}
			pay(o.course.teacher.user, o.getmoney, "课时费");
			o.gain = o.gain.add(o.getmoney);
			o.getstatus = 0;
			if (o.gain.compareTo(o.money) >= 0) {
				o.status = 1;
			}
			return res(1, "已同意打款", "");
		case "StuApplyReturn":
			if (o.status != 0 || o.returnstatus != 0) {
				return res(0, "该订单不能申请退款", "");
			}
			o.returnstatus = 1;
			o.returnmoney = rest;
			o.returntime = now();
			o.returnReason = s(p, "reason");
			return res(1, "退款申请已提交", "");
		case "TeaAgreeReturn":
		case "TeaRefushReturn":
			if (o.returnstatus != 1) {
				return res(0, "没有待处理的退款申请", "");
			}
			if (method.equals("TeaRefushReturn")) {
				o.returnstatus = 3;
				o.returnReason = s(p, "reason");
				return res(1, "已拒绝退款", "");
			}
			pay(o.buyer, o.returnmoney, "退款");
			o.returnstatus = 2;
			o.status = 1;
			return res(1, "已同意退款", "");
		default: // stuPraiseTea
			if (o.praisestatus != 2) {
				return res(0, "该订单不能评价", "");
			}
			if (s(p, "comment").isEmpty()) {
				return res(0, "请输入评价内容", "");
			}
			newComment(o, (int) Math.round(Double.parseDouble(s(p, "star").isEmpty() ? "0" : s(p, "star"))), s(p, "comment"));
			o.praisestatus = 3;
			return res(1, "评价成功", "");
		}
	}

	/** A pending online payment; nothing confirms it here. */
	private JSONObject payment(String kind, User u, BigDecimal amount, JSONObject p) throws JSONException {
		int paytype = n(p, "paytype", 0);
		if (paytype != 1 && paytype != 2) {
			return res(0, "支付方式错误", "");
		}
		Payment pm = new Payment();
		pm.ordernum = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", payments.size() + 1);
		pm.kind = kind;
		pm.user = u;
		pm.amount = amount;
		pm.params = p;
		payments.add(pm);
		if (paytype == 1) {
			return res(1, "", o("ordernum", pm.ordernum, "return", HOST + "/index.php/Home/Pay/alipayNotify"));
		}
		String nonce = hex(16);
		String prepay = "wx" + pm.ordernum + hex(4);
		String ts = now();
		String sign = md5("appid=wx5f3b2c6d7e8a9b0c&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=1230000109&prepayid=" + prepay
				+ "&timestamp=" + ts + "&key=backendstubkey").toUpperCase();
		return res(1, "", o("appid", "wx5f3b2c6d7e8a9b0c", "partnerid", "1230000109", "prepayid", prepay, "noncestr", nonce,
				"timestamp", ts, "package", "Sign=WXPay", "sign", sign));
	}

	/* ======================================== operator calls (admin side) ======================================== */

	/** The newest SMS code sent to the phone, or null. */
	public synchronized String lastCode(String phone) {
		String[] c = codes.get(phone);
		return c == null ? null : c[0];
	}

	/** Approves the pending teacher application of the phone's user (ID card verified). */
	public synchronized void approveTeacher(String phone) {
		User u = applicant(phone);
		u.teastatus = 2;
		u.degree = 1;
		u.teacher.profile.put("te_cardstatus", "2");
		u.teacher.profile.put("te_cardtime", date());
	}

	public synchronized void rejectTeacher(String phone) {
		User u = applicant(phone);
		u.teastatus = 3;
		u.teacher.profile.put("te_cardstatus", "3");
	}

	/** which: "card", "tea", "edc" or "other". */
	public synchronized void approveCertificate(String phone, String which) {
		certificate(phone, which, "2");
	}

	public synchronized void rejectCertificate(String phone, String which) {
		certificate(phone, which, "3");
	}

	/** Offline certification (unlineStatus) failed; "2", succeeded, shows the certified badge. */
	public synchronized void rejectOffline(String phone) {
		applicant(phone).teacher.profile.put("te_unlinestatus", "3");
	}

	/** Credits the user's balance (a top-up booked by the operator, since online payments stay pending). */
	public synchronized void addBalance(String phone, String amount) {
		User u = byPhone(phone);
		if (u == null) {
			throw new IllegalArgumentException("no user " + phone);
		}
		pay(u, new BigDecimal(amount), "充值");
	}

	/** Seeds another approved teacher (password 123456) with one course; answers its te_id. */
	public synchronized String addTeacher(String phone, String name, String price) {
		User u = newUser(phone, "e10adc3949ba59abbe56e057f20f883e");
		u.profile.put("st_name", name);
		u.degree = 1;
		u.teastatus = 2;
		Teacher t = newTeacher(u);
		newCourse(t, "初一数学同步辅导", "7", "2", price);
		return t.id;
	}

	/** versionCode answered at /update/version (default 1, the app's own). */
	public synchronized void setNewestVersion(int versionCode) {
		newestVersion = versionCode;
	}

	private User applicant(String phone) {
		User u = byPhone(phone);
		if (u == null || u.teacher == null) {
			throw new IllegalArgumentException("no teacher application for " + phone);
		}
		return u;
	}

	private void certificate(String phone, String which, String status) {
		Teacher t = applicant(phone).teacher;
		t.profile.put("te_" + which + "status", status);
		t.profile.put("te_" + which + "time", status.equals("2") ? date() : "");
	}

	/* ======================================== model helpers ======================================== */

	private User newUser(String phone, String md5) {
		User u = new User();
		u.id = String.valueOf(++userSeq);
		u.phone = phone;
		u.pass = hash(md5);
		for (String k : STUDENT_FIELDS) {
			u.profile.put(k, "");
		}
		u.profile.put("st_sex", "1");
		u.profile.put("st_phone", phone);
		u.profile.put("st_headurl", DEFAULT_HEAD);
		users.put(u.id, u);
		for (Msg m : messages) {
			Inbox i = new Inbox();
			i.id = String.valueOf(++inboxSeq);
			i.user = u;
			i.msg = m;
			inbox.add(i);
		}
		return u;
	}

	/** A teacher record, filled in from the student profile. */
	private Teacher newTeacher(User u) {
		Teacher t = new Teacher();
		t.id = String.valueOf(++teacherSeq);
		t.user = u;
		for (String k : new String[] { "te_qq", "te_school", "te_remark", "te_schoolage", "te_teaching", "otherimg_1", "otherimg_2", "otherimg_3",
				"te_cardimg", "te_teaimg", "te_edcimg", "te_cardtime", "te_teatime", "te_edctime", "te_othertime" }) {
			t.profile.put(k, "");
		}
		for (String k : new String[] { "te_unlinestatus", "te_cardstatus", "te_teastatus", "te_edcstatus", "te_otherstatus" }) {
			t.profile.put(k, "0");
		}
		t.profile.put("te_name", u.profile.get("st_name"));
		t.profile.put("te_sex", u.profile.get("st_sex"));
		t.profile.put("te_age", u.profile.get("st_age"));
		t.profile.put("te_phone", u.phone);
		t.profile.put("a_id", u.profile.get("a_id"));
		t.profile.put("te_headurl", u.profile.get("st_headurl"));
		u.teacher = t;
		teachers.put(t.id, t);
		return t;
	}

	private Course newCourse(Teacher t, String title, String gradeId, String subjectId, String price) {
		Course c = new Course();
		c.id = String.valueOf(++courseSeq);
		c.teacher = t;
		c.title = title;
		c.gradeId = gradeId;
		c.subjectId = subjectId;
		c.price = new BigDecimal(price);
		courses.add(c);
		return c;
	}

	private Order newOrder(User buyer, Course c, int number) {
		Order o = new Order();
		o.id = String.valueOf(++orderSeq);
		o.buyer = buyer;
		o.course = c;
		o.title = c.title;
		o.price = c.price;
		o.num = number;
		o.money = c.price.multiply(BigDecimal.valueOf(number));
		o.time = now();
		orders.add(o);
		return o;
	}

	private Comment newComment(Order o, int star, String text) {
		Comment c = new Comment();
		c.id = String.valueOf(++commentSeq);
		c.order = o;
		c.teacher = o.course.teacher;
		c.student = o.buyer;
		c.star = star;
		c.text = text;
		c.time = now();
		comments.add(c);
		return c;
	}

	private static Msg msg(String id, String title, String comment, String link, String status, String remark) {
		Msg m = new Msg();
		m.id = id;
		m.title = title;
		m.comment = comment;
		m.link = link;
		m.status = status;
		m.remark = remark;
		m.time = now();
		return m;
	}

	/** Credits a user's balance with a ledger entry. */
	private void pay(User u, BigDecimal m, String type) {
		u.account = u.account.add(m);
		addLedger(u, "+" + money(m), type);
	}

	private void addLedger(User u, String money, String type) {
		Ledger l = new Ledger();
		l.user = u;
		l.money = money;
		l.type = type;
		l.time = now();
		ledger.add(l);
	}

	private User byPhone(String phone) {
		for (User u : users.values()) {
			if (u.phone.equals(phone)) {
				return u;
			}
		}
		return null;
	}

	private Course course(String id) {
		for (Course c : courses) {
			if (c.id.equals(id) && !c.deleted) {
				return c;
			}
		}
		return null;
	}

	private Order order(String id) {
		for (Order o : orders) {
			if (o.id.equals(id)) {
				return o;
			}
		}
		return null;
	}

	private Fav fav(User st, Teacher t) {
		for (Fav f : favs) {
			if (f.student == st && f.teacher == t) {
				return f;
			}
		}
		return null;
	}

	private int unread(User u) {
		int n = 0;
		for (Inbox i : inbox) {
			if (i.user == u && !i.read) {
				n++;
			}
		}
		return n;
	}

	/** Courses of approved teachers, filtered; gradeid -1/-2/-3 means every grade of that stage. */
	private List<Course> listed(String gradeId, String subjectId, String areaId, boolean byPrice) {
		List<Course> list = new ArrayList<Course>();
		for (Course c : courses) {
			if (c.deleted || c.teacher.user.degree != 1) {
				continue;
			}
			if (gradeId.startsWith("-") ? !gradeId.substring(1).equals(phase(c.gradeId)) : !gradeId.isEmpty() && !gradeId.equals(c.gradeId)) {
				continue;
			}
			if (!subjectId.isEmpty() && !subjectId.equals(c.subjectId) || !areaId.isEmpty() && !areaId.equals(c.teacher.profile.get("a_id"))) {
				continue;
			}
			list.add(c);
		}
		if (byPrice) {
			Collections.sort(list, new Comparator<Course>() {
				@Override
				public int compare(Course a, Course b) {
					return a.price.compareTo(b.price);
				}
			});
		}
		return list;
	}

	private String phase(String gradeId) {
		for (String[] g : grades) {
			if (g[0].equals(gradeId)) {
				return g[2];
			}
		}
		return "";
	}

	private String gradeName(String gradeId) {
		return name(grades, gradeId);
	}

	private static String name(List<String[]> table, String id) {
		for (String[] r : table) {
			if (r[0].equals(id)) {
				return r[1];
			}
		}
		return "";
	}

	private static JSONArray pairs(List<String[]> table, String idKey, String nameKey) {
		JSONArray a = new JSONArray();
		for (String[] r : table) {
			a.put(o(idKey, r[0], nameKey, r[1]));
		}
		return a;
	}

	/** Teacher/course rows of getSlide and getTeacherList. */
	private JSONArray courseRows(List<Course> list) {
		JSONArray a = new JSONArray();
		for (Course c : list) {
			Map<String, String> tf = c.teacher.profile;
			a.put(o("tc_id", c.id, "te_id", c.teacher.id, "te_headurl", tf.get("te_headurl"), "te_name", tf.get("te_name"), "te_school", tf.get("te_school"),
					"te_phone", tf.get("te_phone"), "itmename", name(subjects, c.subjectId), "tc_title", c.title, "tc_price", c.price,
					"te_unlinestatus", tf.get("te_unlinestatus"), "grade_id", c.gradeId, "grade_name", gradeName(c.gradeId)));
		}
		return a;
	}

	/** Comments on the teacher, newest first. */
	private JSONArray commentRows(Teacher t, boolean withId) {
		JSONArray a = new JSONArray();
		for (int i = comments.size() - 1; i >= 0; i--) {
			Comment c = comments.get(i);
			if (c.teacher == t) {
				JSONObject r = o("st_name", c.student.profile.get("st_name"), "tm_time", c.time, "tm_star", c.star, "tm_comment", c.text,
						"back", c.reply.isEmpty() ? "" : o("tm_comment", c.reply).toString());
				if (withId) {
					put(r, "tm_id", c.id);
				}
				a.put(r);
			}
		}
		return a;
	}

	/** Order row for both sides. */
	private JSONObject orderRow(Order o) {
		Map<String, String> tf = o.course.teacher.profile;
		return o("pdc_id", o.id, "pdc_num", o.num, "pdc_time", o.time, "pdc_money", o.money, "pdc_gainmoney", o.gain, "pdc_status", o.status,
				"pdc_getstatus", o.getstatus, "pdc_gettime", o.gettime, "pdc_getmoney", o.getmoney, "pdc_returnstatus", o.returnstatus,
				"pdc_returnmoney", o.returnmoney, "pdc_returntime", o.returntime, "pdc_praisestatus", o.praisestatus, "tc_price", o.price,
				"tc_title", o.title, "itmename", name(subjects, o.course.subjectId), "grade_name", gradeName(o.course.gradeId),
				"te_id", o.course.teacher.id, "te_name", tf.get("te_name"), "te_phone", tf.get("te_phone"),
				"st_id", o.buyer.id, "st_name", o.buyer.profile.get("st_name"), "st_phone", o.buyer.profile.get("st_phone"));
	}

	/** The user bundle of uLogin and getUserInfo. */
	private JSONObject bundle(User u) {
		JSONObject d = o("msgCount", unread(u),
				"base", o("u_id", u.id, "u_account", u.account, "u_bankcard", u.bankcard, "u_degree", u.degree, "u_teastatus", u.teastatus,
						"u_bank", u.bank, "u_bankname", u.bankname),
				"student", o("st_id", u.id, "st_name", u.profile.get("st_name"), "st_sex", u.profile.get("st_sex"), "st_school", u.profile.get("st_school"),
						"st_headurl", u.profile.get("st_headurl"), "grade_name", gradeName(u.profile.get("grade_id")), "st_phone", u.profile.get("st_phone"),
						"a_name", name(areas, u.profile.get("a_id")), "st_age", u.profile.get("st_age")));
		Teacher t = u.teacher;
		if (t != null) {
			Map<String, String> f = t.profile;
			put(d, "teacher", o("te_id", t.id, "te_teaching", f.get("te_teaching"), "te_sex", f.get("te_sex"), "te_age", f.get("te_age"),
					"te_remark", f.get("te_remark"), "te_name", f.get("te_name"), "te_qq", f.get("te_qq"), "te_schoolage", f.get("te_schoolage"),
					"te_phone", f.get("te_phone"), "a_name", name(areas, f.get("a_id")), "te_headurl", f.get("te_headurl"),
					"te_school", f.get("te_school"), "te_unlinestatus", f.get("te_unlinestatus")));
		}
		return d;
	}

	/* ======================================== uploads ======================================== */

	/** Files by their key: a known field (or file) name first, the rest in the given order. */
	private static Map<String, byte[]> mapFiles(String method, List<Part> files, String... order) {
		logUpload(method, files);
		Map<String, byte[]> got = new LinkedHashMap<String, byte[]>();
		List<byte[]> rest = new ArrayList<byte[]>();
		for (Part f : files) {
			boolean nums = method.equals("WanSanImg");
			String k = fileKey(f.name, nums);
			if (k == null) {
				k = fileKey(f.filename, false);
			}
			if (k != null && contains(order, k)) {
				got.put(k, f.data);
			} else {
				rest.add(f.data);
			}
		}
		for (String k : order) {
			if (!rest.isEmpty() && !got.containsKey(k)) {
				got.put(k, rest.remove(0));
			}
		}
		return got;
	}

	private static String fileKey(String name, boolean nums) {
		if (name == null) {
			return null;
		}
		String n = name.toLowerCase();
		Matcher m = Pattern.compile("otherimg_?([1-3])").matcher(n);
		if (m.find()) {
			return "otherimg_" + m.group(1);
		}
		for (String k : new String[] { "card", "tea", "edc" }) {
			if (n.contains(k + "img") || n.equals(k)) {
				return k;
			}
		}
		if (!nums) {
			return null;
		}
		switch (n) { // the num list of WanSanImg: 2 teaching, 3 degree, 4..6 others
		case "2":
			return "tea";
		case "3":
			return "edc";
		case "4":
		case "5":
		case "6":
			return "otherimg_" + (n.charAt(0) - '3');
		default:
			return null;
		}
	}

	private static void logUpload(String method, List<Part> files) {
		StringBuilder sb = new StringBuilder("[upload] " + method + ":");
		for (Part f : files) {
			sb.append(' ').append(f.name).append('(').append(f.filename).append(", ").append(f.data.length).append(" bytes)");
		}
		System.out.println(sb);
	}

	/** Stores the bytes under a new unique path and returns the path. */
	private String store(String prefix, byte[] data) {
		String path = prefix + (++uploadSeq) + (isPng(data) ? ".png" : ".jpg");
		images.put(path, data);
		return path;
	}

	private void image(String path, int w, int h, Color color) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				img.setRGB(x, y, color.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		images.put(path, out.toByteArray());
	}

	private static boolean isPng(byte[] b) {
		return b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
	}

	/* ======================================== HTTP helpers ======================================== */

	private static void form(String text, Map<String, String> form) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	private static void multipart(byte[] body, String contentType, Map<String, String> form, List<Part> files) {
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
		if (!bm.find()) {
			return;
		}
		byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			int next = indexOf(body, delim, start);
			if (next < 0) {
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd > 0 && headEnd < next) {
				String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
				int end = next - 2 >= headEnd + 4 ? next - 2 : headEnd + 4; // the CRLF before the next delimiter
				byte[] data = Arrays.copyOfRange(body, headEnd + 4, end);
				Part pt = new Part();
				pt.name = attr(head, "name");
				pt.filename = attr(head, "filename");
				pt.data = data;
				boolean image = head.toLowerCase().contains("content-type: image/") || head.toLowerCase().contains("application/octet-stream");
				if (pt.filename != null || image) {
					files.add(pt);
				} else if (pt.name != null) {
					form.put(pt.name, new String(data, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static String attr(String head, String name) {
		Matcher m = Pattern.compile("[;\\s]" + name + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer: for (int i = from; i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static String query(HttpExchange ex, String key) {
		Map<String, String> q = new HashMap<String, String>();
		form(ex.getRequestURI().getRawQuery(), q);
		return q.containsKey(key) ? q.get(key) : "";
	}

	private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length);
		OutputStream out = ex.getResponseBody();
		out.write(b);
	}

	private static String page(String title, String text) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>" + title
				+ "</title></head><body><h3>" + title + "</h3><p>" + text + "</p></body></html>";
	}

	/* ======================================== JSON and value helpers ======================================== */

	/** {"status":…, "msg":"…", "data":…}; data "" when there is none. */
	private static JSONObject res(int status, String msg, Object data) {
		JSONObject r = new JSONObject();
		try {
			r.put("status", status);
			r.put("msg", msg);
			r.put("data", data);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return r;
	}

	/** An object of key/value pairs; every leaf becomes a string, null becomes "". */
	private static JSONObject o(Object... kv) {
		JSONObject j = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			put(j, (String) kv[i], v == null ? "" : v instanceof BigDecimal ? money((BigDecimal) v)
					: v instanceof JSONObject || v instanceof JSONArray ? v : v.toString());
		}
		return j;
	}

	private static void put(JSONObject j, String k, Object v) {
		try {
			j.put(k, v);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A parameter as text: JSON null or absent is "", whole numbers without ".0". */
	private static String s(JSONObject p, String k) {
		Object v = p.opt(k);
		if (v == null || v == JSONObject.NULL) {
			return "";
		}
		if (v instanceof Number && ((Number) v).doubleValue() == Math.rint(((Number) v).doubleValue())) {
			return String.valueOf(((Number) v).longValue());
		}
		return v.toString();
	}

	private static int n(JSONObject p, String k, int def) {
		try {
			return (int) Double.parseDouble(s(p, k).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static BigDecimal dec(String t) {
		try {
			return new BigDecimal(t.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static <T> List<T> page(List<T> all, JSONObject p) {
		int count = n(p, "count", 15);
		int from = (n(p, "page", 1) - 1) * count;
		if (from < 0 || count <= 0 || from >= all.size()) {
			return new ArrayList<T>();
		}
		return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + count)));
	}

	private static JSONArray page(JSONArray all, JSONObject p) {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < all.length(); i++) {
			list.add(all.opt(i));
		}
		return new JSONArray(page(list, p));
	}

	private static boolean contains(String[] a, String v) {
		for (String x : a) {
			if (x.equals(v)) {
				return true;
			}
		}
		return false;
	}

	/** Money as plain text: "120", "99.5". */
	private static String money(BigDecimal m) {
		return m.signum() == 0 ? "0" : m.stripTrailingZeros().toPlainString();
	}

	/** Unix seconds, as the backend's time fields are. */
	private static String now() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	private static String date() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/** The stored form of the MD5 text the client sends. */
	private static String hash(String md5) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(md5.toLowerCase().getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private String hex(int bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes; i++) {
			sb.append(String.format("%02x", rnd.nextInt(256)));
		}
		return sb.toString();
	}
}
