/* Stand-in for the network video recorder the app connects to (see the class comment below). */
package stubs.device;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * Stand-in for the network video recorder (NVR/DVR) the app connects to: its HTTP API
 * (/cgi-bin/webra_fcgi.fcgi?api=..., /info/info.js, /cgi-bin/webra.fcgi?login, the web setup pages)
 * and, through {@link DeviceRtsp}, its RTSP stream. It listens on 127.0.0.1 only and answers from
 * its own state: channels, users and group rights, relays, PTZ, recordings, event log and AI events.
 * Every request is kept in {@link #requests()} so tests can check what the app sent.
 *
 * Settings (system property, else environment variable): device.http.port / DEVICE_HTTP_PORT
 * (18080), device.rtsp.port / DEVICE_RTSP_PORT (15554), device.channels / DEVICE_CHANNELS (4),
 * device.basic / DEVICE_BASIC (false: Basic is answered with a Digest challenge), device.ffmpeg /
 * DEVICE_FFMPEG (ffmpeg). Port 0 picks a free port.
 */
public class DeviceServer {

	public static final String REALM = "SmartView";
	public static final String OK = "0x00000000", AUTH_ERR = "0x00000004", PARAM_ERR = "0x00000003";
	static final String[] RIGHTS = {"remote", "arch", "ptz", "search", "setup", "mic", "event"};

	/** One request as received: protocol (HTTP/RTSP), method, path, api, parameters, user. */
	public static class Req {
		public final String proto, method, path, api, user;
		public final Map<String, String> params;
		Req(String proto, String method, String path, String api, Map<String, String> params, String user) {
			this.proto = proto; this.method = method; this.path = path; this.api = api; this.params = params; this.user = user;
		}
		@Override public String toString() { return proto + " " + method + " " + path + " api=" + api + " " + params + " user=" + user; }
	}

	public static class User {
		public final String name, password, group;
		/** One char per channel, '1' hides the channel from this user. */
		public String covert;
		User(String name, String password, String group, String covert) {
			this.name = name; this.password = password; this.group = group; this.covert = covert;
		}
	}

	public static class Recording {
		public final int ch; public final long start, end;	// seconds; end 0 = still recording
		Recording(int ch, long start, long end) { this.ch = ch; this.start = start; this.end = end; }
		boolean covers(long t, long now) { return t >= start && t < (end == 0 ? now + 1 : end); }
	}

	public static class LogEntry {
		public final long ms; public final int code, ch, sub; public final String data;
		LogEntry(long ms, int code, int ch, int sub, String data) { this.ms = ms; this.code = code; this.ch = ch; this.sub = sub; this.data = data; }
	}

	public static class AiEvent {
		public final int id, ch, type; public final long time; public final String keyword;
		public final float confidence, x1, y1, x2, y2;
		public AiEvent(int id, int ch, int type, long time, String keyword, float confidence, float x1, float y1, float x2, float y2) {
			this.id = id; this.ch = ch; this.type = type; this.time = time; this.keyword = keyword;
			this.confidence = confidence; this.x1 = x1; this.y1 = y1; this.x2 = x2; this.y2 = y2;
		}
	}

	// ---- state ----
	public final int channels;
	public final long bootTime = System.currentTimeMillis() / 1000;
	public final Map<String, User> users = new LinkedHashMap<>();
	/** Rights of the MANAGER ("man") and USER ("usr") groups, e.g. "remoteusr" -> 0. ADMIN has all. */
	public final Map<String, Integer> groupRights = new ConcurrentHashMap<>();
	public final String mac = "0011A5C3D2E1", swver = "51.2.14.7";
	public final String[] titles, cameraModels;
	public final char[] relays = "00".toCharArray();
	/** Per channel: last PTZ command, "param1", "param2" and the presets set. */
	public final Map<Integer, Map<String, String>> ptz = new ConcurrentHashMap<>();
	public final List<Recording> recordings = new CopyOnWriteArrayList<>();
	public final List<LogEntry> eventLog = new CopyOnWriteArrayList<>();
	public final List<AiEvent> aiEvents = new CopyOnWriteArrayList<>();
	public volatile boolean webra2 = false, basicAllowed;
	public volatile int titleVersion = 1, covertVersion = 1;
	final Map<String, String> sessions = new ConcurrentHashMap<>();	// ISESSIONID -> user
	final Set<String> nonces = ConcurrentHashMap.newKeySet();
	final List<Req> log = new CopyOnWriteArrayList<>();
	final SecureRandom random = new SecureRandom();

	private HttpServer http;
	private DeviceRtsp rtsp;

	public DeviceServer(int channels) {
		this.channels = channels;
		basicAllowed = Boolean.parseBoolean(setting("device.basic", "false"));
		String none = "0".repeat(channels);
		users.put("admin", new User("admin", "1234", "ADMIN", none));
		users.put("manager", new User("manager", "2222", "MANAGER", none));
		users.put("user", new User("user", "1111", "USER", none));
		for (String r : RIGHTS) {
			groupRights.put(r + "man", r.equals("setup") ? 0 : 1);
			groupRights.put(r + "usr", r.equals("search") ? 1 : 0);	// a USER may search but not watch live
		}
		titles = new String[channels];
		cameraModels = new String[channels];
		for (int i = 0; i < channels; i++) {
			titles[i] = "CAM" + (i + 1);
			cameraModels[i] = "IPC-" + (2000 + i);
			long gap = bootTime - 7200;
			if (i % 2 == 1) {	// odd channels miss an hour
				recordings.add(new Recording(i, bootTime - 86400, gap));
				recordings.add(new Recording(i, gap + 3600, 0));
			} else {
				recordings.add(new Recording(i, bootTime - 86400, 0));
			}
			eventLog.add(new LogEntry((bootTime - 86400) * 1000, 23, i, 0, "0"));
		}
		eventLog.add(0, new LogEntry((bootTime - 86400) * 1000 - 5000, 0, 0, 0, "0"));
		String[] kw = {"person", "car", "bicycle", "person", "bus"};
		for (int k = 1; k <= 24; k++) {
			eventLog.add(new LogEntry((bootTime - 86400 + k * 3600L) * 1000 - 1500, 15, k % channels, 1, "0"));
			aiEvents.add(new AiEvent(k, k % channels, k % 3 == 0 ? 1 : 0, bootTime - 86400 + k * 3600L - 600,
					kw[k % kw.length], (6 + k % 4) / 10f, (k % 5) / 10f, 0.2f, (k % 5 + 3) / 10f, 0.8f));
		}
	}

	static String setting(String prop, String def) {
		String v = System.getProperty(prop);
		if (v == null) v = System.getenv(prop.toUpperCase().replace('.', '_'));
		return v == null ? def : v;
	}

	/** Starts HTTP and RTSP on 127.0.0.1 (0 = any free port). */
	public static DeviceServer start(int httpPort, int rtspPort) throws IOException {
		DeviceServer d = new DeviceServer(Integer.parseInt(setting("device.channels", "4")));
		d.rtsp = new DeviceRtsp(d, rtspPort, setting("device.ffmpeg", "ffmpeg"));
		d.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 16);
		d.http.createContext("/", d::handle);
		d.http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "device-http"); t.setDaemon(true); return t; }));
		d.http.start();
		return d;
	}

	/** Starts on the ports from the settings. */
	public static DeviceServer start() throws IOException {
		return start(Integer.parseInt(setting("device.http.port", "18080")), Integer.parseInt(setting("device.rtsp.port", "15554")));
	}

	public void stop() {
		http.stop(0);
		rtsp.close();
	}

	public int httpPort() { return http.getAddress().getPort(); }
	public int rtspPort() { return rtsp.port(); }

	/** Every request received so far, oldest first; user is null where authentication was refused. */
	public List<Req> requests() { return new ArrayList<>(log); }
	/** The authenticated requests with the given api (HTTP) or method (RTSP). */
	public List<Req> requests(String apiOrMethod) {
		return log.stream().filter(r -> r.user != null && (apiOrMethod.equals(r.api) || r.proto.equals("RTSP") && apiOrMethod.equals(r.method)))
				.collect(Collectors.toList());
	}
	public void clearRequests() { log.clear(); }

	public static void main(String[] args) throws Exception {
		DeviceServer d = start();
		System.out.println("device stand-in: http://127.0.0.1:" + d.httpPort() + " rtsp://127.0.0.1:" + d.rtspPort()
				+ " users admin/1234, manager/2222, user/1111");
		Thread.currentThread().join();
	}

	// ---- rights ----
	public boolean hasRight(User u, String right) {
		if (u.group.equals("ADMIN")) return true;
		Integer v = groupRights.get(right + (u.group.equals("MANAGER") ? "man" : "usr"));
		return v != null && v == 1;
	}

	// ---- auth (shared with RTSP) ----
	String newNonce() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		String n = hex(b);
		nonces.add(n);
		return n;
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}

	static String md5(String s) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Checks an Authorization header (Basic if allowed, or Digest with or without qop); null if refused. */
	User authenticate(String auth, String method, boolean basicOk) {
		if (auth == null) return null;
		if (auth.startsWith("Basic ")) {
			if (!basicOk) return null;
			String[] up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
			User u = users.get(up[0]);
			return u != null && up.length == 2 && u.password.equals(up[1]) ? u : null;
		}
		if (!auth.startsWith("Digest ")) return null;
		Map<String, String> p = new HashMap<>();
		for (String part : auth.substring(7).split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
			int eq = part.indexOf('=');
			if (eq > 0) p.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim().replace("\"", ""));
		}
		User u = users.get(p.get("username"));
		if (u == null || !nonces.contains(p.get("nonce")) || !REALM.equals(p.get("realm"))) return null;
		String ha1 = md5(u.name + ":" + REALM + ":" + u.password), ha2 = md5(method + ":" + p.get("uri"));
		String expect = p.get("qop") != null
				? md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2)
				: md5(ha1 + ":" + p.get("nonce") + ":" + ha2);
		return expect.equals(p.get("response")) ? u : null;
	}

	// ---- HTTP ----
	static Map<String, String> parseQuery(String q) {
		Map<String, String> m = new LinkedHashMap<>();
		if (q == null || q.isEmpty()) return m;
		for (String kv : q.split("&")) {
			int eq = kv.indexOf('=');
			String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return m;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			String ctype = ex.getRequestHeaders().getFirst("Content-Type");
			Map<String, String> params = new LinkedHashMap<>();
			if (ctype != null && ctype.contains("x-www-form-urlencoded")) params.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
			params.putAll(query);	// the api named in the URL wins over a body one
			String api = params.get("api");
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			boolean page = path.equals("/") || path.startsWith("/html/");
			User u = authenticate(auth, ex.getRequestMethod(), basicAllowed || page || "get_search.search.dva_image".equals(api));
			if (u == null && page) u = sessionUser(ex.getRequestHeaders().getFirst("Cookie"));
			log.add(new Req("HTTP", ex.getRequestMethod(), path, api, params, u == null ? null : u.name));
			if (path.equals("/cgi-bin/webra.fcgi") && query.containsKey("login")) {
				webraLogin(ex, body);
				return;
			}
			if (u == null) {
				ex.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"" + REALM + "\", nonce=\"" + newNonce() + "\", qop=\"auth\"");
				send(ex, 401, "text/plain", "return_code=" + AUTH_ERR + "\r\nreturn_msg=WEBSVR_ERR_RET_AUTHENTICATION\r\n");
				return;
			}
			if (path.equals("/info/info.js")) {
				send(ex, 200, "application/javascript; charset=UTF-8", infoJs(u));
			} else if (path.equals("/cgi-bin/webra_fcgi.fcgi")) {
				if ("get_search.search.dva_image".equals(api)) {
					sendBytes(ex, 200, "image/jpeg", eventImage(params));
				} else {
					send(ex, 200, "text/plain; charset=UTF-8", api(api == null ? "" : api, params, u));
				}
			} else if (page) {
				setupPage(ex, u, params);
			} else {
				send(ex, 404, "text/plain", "not found\r\n");
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", "return_code=0x00000002\r\nreturn_msg=" + e + "\r\n");
		}
	}

	private User sessionUser(String cookie) {
		if (cookie == null) return null;
		for (String c : cookie.split(";")) {
			String[] kv = c.trim().split("=", 2);
			if (kv.length == 2 && kv[0].equals("ISESSIONID") && sessions.containsKey(kv[1])) return users.get(sessions.get(kv[1]));
		}
		return null;
	}

	private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		sendBytes(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void sendBytes(HttpExchange ex, int code, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	private static String lines(Map<String, ?> kv) {
		StringBuilder sb = new StringBuilder();
		kv.forEach((k, v) -> sb.append(k).append('=').append(v).append("\r\n"));
		return sb.toString();
	}

	private Map<String, Object> ok() {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("return_code", OK);
		m.put("return_msg", "WEBSVR_ERR_RET_SUCCESS");
		return m;
	}

	private static String error(String code, String msg) {
		return "return_code=" + code + "\r\nreturn_msg=" + msg + "\r\n";
	}

	private static int intParam(Map<String, String> p, String k, int def) {
		try {
			return Integer.parseInt(p.get(k).trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	private static long longParam(Map<String, String> p, String k, long def) {
		try {
			return Long.parseLong(p.get(k).trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	String api(String api, Map<String, String> p, User u) {
		long now = System.currentTimeMillis() / 1000;
		Map<String, Object> r = ok();
		switch (api) {
		case "get_live.live.status": {
			StringBuilder rec = new StringBuilder(), vloss = new StringBuilder(), fish = new StringBuilder();
			for (int i = 0; i < channels; i++) {
				final int ch = i;
				rec.append(recordings.stream().anyMatch(x -> x.ch == ch && x.covers(now, now)) ? 'C' : ' ');
				vloss.append('0');
				fish.append('0');
			}
			r.put("act_alarm", "0".repeat(channels));
			r.put("act_motion", "0".repeat(channels));
			r.put("act_vloss", vloss);
			r.put("act_alarm_out", "0".repeat(channels));
			r.put("act_alarm_out_dvr", new String(relays));
			r.put("act_recording", rec.toString().replace(" ", "%20"));
			r.put("disk_used", 1405954);
			r.put("disk_total", 1406080);
			r.put("disk_full", 0);
			r.put("dvr_status", 1);
			r.put("sysdb_cam_title", titleVersion);
			r.put("sysdb_covert", covertVersion);
			r.put("sysdb_ptz", 1);
			r.put("sysdb_tzone", 1);
			r.put("covert", u.covert.contains("1") ? 1 : 0);
			r.put("covert_disp", 0);
			r.put("curr_gmttime", now);
			r.put("fisheye_mount", fish);
			r.put("login_group", u.group);
			r.put("eventman", groupRights.get("eventman"));	// alarm-out rights, read with the login group
			r.put("eventusr", groupRights.get("eventusr"));
			return lines(r);
		}
		case "get_setup.usr.usrauthority":
			r.put("login_usr", u.name);
			r.put("login_group", u.group);
			for (String right : RIGHTS) {
				r.put(right + "man", groupRights.get(right + "man"));
				r.put(right + "usr", groupRights.get(right + "usr"));
			}
			eventLog.add(new LogEntry(System.currentTimeMillis(), 10, 0, 0, u.name));	// remote log on, live display
			return lines(r);
		case "get_setup.system.manage":
			r.put("macaddr", mac);
			r.put("swver", swver);
			r.put("ddnsdomain", "");
			r.put("netclntport", rtspPort());
			r.put("webservport", httpPort());
			return lines(r);
		case "get_setup.system.datetime_tzinfo": {
			// The device clock zone: Korea standard time, no daylight saving; POSIX sign (KST-09 = UTC+9).
			r.put("tz_idx", 29);
			r.put("tz_name", "GMT%2b09:00%20Asia/Seoul");
			r.put("count", 30);
			for (int i = 0; i < 30; i++) r.put("data" + i, (2008 + i) + "%2cKST-09:00:00");
			return lines(r);
		}
		case "get_setup.usr.usrmanage": {
			List<User> list = new ArrayList<>(users.values());
			for (int i = 0; i < 8; i++) {
				r.put("usrid" + i, i < list.size() ? list.get(i).name : "");
				r.put("covert" + i, i < list.size() ? list.get(i).covert : "");
			}
			return lines(r);
		}
		case "get_setup.camera.compatibility_copy_setting_info":
			for (int i = 0; i < channels; i++) r.put("model" + i, cameraModels[i]);
			return lines(r);
		case "set_live.live.ptz": {
			if (!hasRight(u, "ptz")) return error(AUTH_ERR, "WEBSVR_ERR_RET_AUTHENTICATION");
			int ch = intParam(p, "channel", -1), cmd = intParam(p, "cmd", -1);
			if (ch < 0 || ch >= channels || cmd < 0) return error(PARAM_ERR, "WEBSVR_ERR_RET_PARAMETER");
			Map<String, String> s = ptz.computeIfAbsent(ch, k -> new ConcurrentHashMap<>());
			s.put("cmd", Integer.toString(cmd));
			s.put("param1", String.valueOf(p.get("param1")));
			s.put("param2", String.valueOf(p.get("param2")));
			if (cmd == 15) s.put("preset" + p.get("param1"), "1");	// set preset
			else if (cmd == 16) s.remove("preset" + p.get("param1"));	// clear preset
			return lines(r);
		}
		case "set_live.live.relay": {
			if (!hasRight(u, "event")) return error(AUTH_ERR, "WEBSVR_ERR_RET_AUTHENTICATION");
			int ch = intParam(p, "channel", -1);
			if (ch >= 16) ch -= 16;	// outputs counted after the cameras' ones
			if (ch < 0 || ch >= relays.length) return error(PARAM_ERR, "WEBSVR_ERR_RET_PARAMETER");
			synchronized (relays) {
				relays[ch] = relays[ch] == '1' ? '0' : '1';
			}
			return lines(r);
		}
		case "set_setup.camera.compatibility_button_cmd": {
			int ch = intParam(p, "ch", -1);
			String cmd = p.get("cmd");
			if (ch < 0 || ch >= channels || !("image_focus_one_push".equals(cmd) || "image_focus_home".equals(cmd)))
				return error(PARAM_ERR, "WEBSVR_ERR_RET_PARAMETER");
			ptz.computeIfAbsent(ch, k -> new ConcurrentHashMap<>()).put("focus", cmd);
			return lines(r);
		}
		case "search.timeline": {
			if (!hasRight(u, "search")) return error(AUTH_ERR, "WEBSVR_ERR_RET_AUTHENTICATION");
			long start = longParam(p, "start_time", -1);
			int res = intParam(p, "resolution", 0), count = intParam(p, "count", 0);
			if (start < 0 || res <= 0 || count <= 0) return error(PARAM_ERR, "WEBSVR_ERR_RET_PARAMETER");
			StringBuilder sb = new StringBuilder();
			for (int ch = 0; ch < channels; ch++)
				for (int i = 0; i < count; i++) sb.append(recorded(ch, start + (long) i * res, start + (long) (i + 1) * res, now) ? '1' : '0');
			r.put("tl_count", count);
			r.put("RTRes", sb);
			return lines(r);
		}
		case "search.eventlog": {
			if (!hasRight(u, "search")) return error(AUTH_ERR, "WEBSVR_ERR_RET_AUTHENTICATION");
			long st = longParam(p, "start_time", 0) * 1000, et = longParam(p, "end_time", Long.MAX_VALUE / 1000) * 1000;
			List<LogEntry> found = eventLog.stream().filter(e -> e.ms >= st && e.ms <= et && "1".equals(p.get(category(e.code))))
					.sorted(Comparator.comparingLong((LogEntry e) -> e.ms)).collect(Collectors.toList());
			if ("1".equals(p.get("logsort"))) Collections.reverse(found);
			r.put("result_count", found.size());
			for (int i = 0; i < found.size(); i++) {
				LogEntry e = found.get(i);
				r.put("date" + i, String.format("%d.%03d", e.ms / 1000, e.ms % 1000));
				r.put("log" + i, URLEncoder.encode(e.code + "." + e.ch + "." + e.sub + "." + e.data, StandardCharsets.UTF_8));
			}
			return lines(r);
		}
		case "get_search.search.dva": {
			if (!hasRight(u, "search")) return error(AUTH_ERR, "WEBSVR_ERR_RET_AUTHENTICATION");
			long st = longParam(p, "start_time", 0), et = longParam(p, "end_time", Long.MAX_VALUE);
			String mask = p.getOrDefault("ch_mask", "1".repeat(16));
			List<String> kws = Arrays.stream(p.getOrDefault("search_keyword", "").split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
			String type = p.get("type");
			List<AiEvent> found = aiEvents.stream().filter(e -> e.time >= st && e.time <= et
					&& e.ch < mask.length() && mask.charAt(e.ch) == '1' && (kws.isEmpty() || kws.contains(e.keyword))
					&& (type == null || type.equals(Integer.toString(e.type))))
					.sorted(Comparator.comparingLong((AiEvent e) -> e.time)).collect(Collectors.toList());
			if ("1".equals(p.get("logsort"))) Collections.reverse(found);
			int from = 0, cursor = intParam(p, "search_logid", 0), count = intParam(p, "count", 20);
			for (int i = 0; cursor > 0 && i < found.size(); i++) if (found.get(i).id == cursor) from = i;
			List<AiEvent> page = found.subList(Math.min(from, found.size()), Math.min(from + count, found.size()));
			r.put("log_count", page.size());
			r.put("next_logid", from + count < found.size() ? found.get(from + count).id : 0);
			for (int i = 0; i < page.size(); i++) {
				AiEvent e = page.get(i);
				String k = "log" + i;
				r.put(k + "_time", e.time);
				r.put(k + "_msec", 0);
				r.put(k + "_logid", e.id);
				r.put(k + "_keyword", e.keyword);
				r.put(k + "_width", 320);
				r.put(k + "_height", 180);
				r.put(k + "_confidence", e.confidence);
				r.put(k + "_x1", e.x1);
				r.put(k + "_y1", e.y1);
				r.put(k + "_x2", e.x2);
				r.put(k + "_y2", e.y2);
				r.put(k + "_ch", e.ch);
				r.put(k + "_image", "/cgi-bin/webra_fcgi.fcgi?api=get_search.search.dva_image&logid=" + e.id);
			}
			return lines(r);
		}
		default:
			return error(PARAM_ERR, "WEBSVR_ERR_RET_PARAMETER");
		}
	}

	boolean recorded(int ch, long from, long to, long now) {
		for (Recording x : recordings)
			if (x.ch == ch && x.start < to && (x.end == 0 ? now + 1 : x.end) > from && from <= now) return true;
		return false;
	}

	/** The search.eventlog switch that selects a log code. */
	static String category(int code) {
		switch (code) {
		case 12: case 13: return "setupevent";
		case 14: return "alarmvent";
		case 15: return "motionevent";
		case 16: case 17: return "vlossevent";
		case 18: return "smartevent";
		case 23: case 24: return "recordevent";
		case 30: return "vaevent";
		default: return "systemevent";
		}
	}

	/** The snapshot of an AI event: a test card with the detected object's box. */
	byte[] eventImage(Map<String, String> p) throws IOException {
		int id = intParam(p, "logid", -1);
		AiEvent e = aiEvents.stream().filter(x -> x.id == id).findFirst().orElse(null);
		if (e == null) return new byte[0];
		BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor(e.ch / (float) channels, 0.5f, 0.6f));
		g.fillRect(0, 0, 320, 180);
		g.setColor(Color.RED);
		g.setStroke(new BasicStroke(3));
		g.drawRect((int) (e.x1 * 320), (int) (e.y1 * 180), (int) ((e.x2 - e.x1) * 320), (int) ((e.y2 - e.y1) * 180));
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	String infoJs(User u) {
		StringBuilder sb = new StringBuilder();
		sb.append("INFO_MODEL='IPX_").append(String.format("%02d00", channels)).append("';\r\n");
		sb.append("INFO_USE_WEBRA2='").append(webra2).append("';\r\n");
		sb.append("INFO_VENDOR='STANDIN';\r\nINFO_DVRREADY=1;\r\nINFO_DVRSTATUS=1;\r\n");
		sb.append("INFO_DVRCHANNEL=").append(channels).append(";\r\n");
		sb.append("INFO_DISCONNECTRESON=0;\r\nINFO_LANGUAGE='ENG';\r\nINFO_TIMEZONE=29;\r\n");
		sb.append("INFO_DATEFORMAT=0;\r\nINFO_TIMEFORMAT=0;\r\nINFO_DST=0;\r\nINFO_CAMAUTH_ON=1;\r\n");
		sb.append("var LANGLIST = ['ENG'];\r\n");
		sb.append("INFO_CAMTYPE='").append("0".repeat(channels)).append("';\r\n");
		sb.append("INFO_RTSPPORT=").append(rtspPort()).append(";\r\n");
		for (int i = 0; i < channels; i++) {
			sb.append("INFO_COVERTCH[").append(i).append("]=0;\r\n");
			sb.append("INFO_CAMTITLE[").append(i).append("]='").append(titles[i]).append("';\r\n");
		}
		sb.append("INFO_CAMTITLE_ON=1;\r\nINFO_EVENTICON_ON=1;\r\nINFO_EXISTDISK=1;\r\n");
		sb.append("INFO_ALARM_SENSOR='ain:").append(String.format("%02d", channels)).append(",aout_cam:00,aout_dvr:")
				.append(String.format("%02d", relays.length)).append("';\r\n");
		sb.append("INFO_DVA_SUPPORT='true';\r\n");
		return sb.toString();
	}

	private void webraLogin(HttpExchange ex, byte[] body) throws IOException {
		Gson gson = new Gson();
		JsonObject login = null;
		try {
			login = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class).getAsJsonObject("login");
		} catch (RuntimeException e) {
		}
		User u = login == null || !login.has("userid") ? null : users.get(login.get("userid").getAsString());
		if (u == null || !login.has("passwd") || !u.password.equals(login.get("passwd").getAsString())) {
			send(ex, 401, "application/json", "{\"error\":{\"code\":401,\"message\":\"invalid user or password\"}}");
			return;
		}
		byte[] b = new byte[12];
		random.nextBytes(b);
		String sid = hex(b);
		sessions.put(sid, u.name);
		JsonObject s = new JsonObject();
		s.addProperty("userid", u.name);
		s.addProperty("grpid", u.group.equals("ADMIN") ? "2" : u.group.equals("MANAGER") ? "1" : "0");
		s.addProperty("ISESSIONID", sid);
		StringBuilder perm = new StringBuilder();
		for (String r : RIGHTS) perm.append(hasRight(u, r) ? '1' : '0');
		s.addProperty("permission", perm.toString());
		JsonObject data = new JsonObject();
		data.add("_session", s);
		JsonObject root = new JsonObject();
		root.add("data", data);
		send(ex, 200, "application/json", gson.toJson(root));
	}

	/** The camera title setup page the WebView opens; a POST of title0..N renames the cameras. */
	private void setupPage(HttpExchange ex, User u, Map<String, String> p) throws IOException {
		if (!hasRight(u, "setup")) {
			send(ex, 403, "text/html; charset=UTF-8", "<html><body>No permission</body></html>");
			return;
		}
		if (ex.getRequestMethod().equals("POST")) {
			boolean changed = false;
			for (int i = 0; i < channels; i++) {
				String t = p.get("title" + i);
				if (t != null && !t.equals(titles[i])) {
					titles[i] = t;
					changed = true;
				}
			}
			if (changed) {
				titleVersion++;
				eventLog.add(new LogEntry(System.currentTimeMillis(), 13, 0, 0, u.name));
			}
		}
		StringBuilder sb = new StringBuilder("<html><head><title>Camera setup</title></head><body><form method=\"post\">");
		for (int i = 0; i < channels; i++)
			sb.append("<p>CH").append(i + 1).append(" <input name=\"title").append(i).append("\" value=\"")
					.append(titles[i].replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")).append("\"></p>");
		sb.append("<input type=\"submit\" value=\"Apply\"></form></body></html>");
		send(ex, 200, "text/html; charset=UTF-8", sb.toString());
	}
}
