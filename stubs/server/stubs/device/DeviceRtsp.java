/* Stand-in for the recorder's RTSP server, part of the device stand-in (see the class comment below). */
package stubs.device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the recorder's RTSP server (part of {@link DeviceServer}): OPTIONS, DESCRIBE (401, then
 * Digest), SETUP (RTP over the RTSP connection, interleaved 0-1), PAUSE, PLAY with the live or playback
 * query, TEARDOWN. While playing it sends each frame of the asked channels as '$'-framed RTP packets
 * whose payloads join into the 24-byte codec header (little-endian fields) plus an Annex-B H.264 frame,
 * and for each channel of the audio mask a G.711 u-law frame (frame type 10, codec 0; 8 kHz mono).
 * The frames are a test card and a tone per channel, encoded at run time by the ffmpeg command line.
 */
class DeviceRtsp {
	static final int FPS = 8, GOP = 8, FRAMES = 16;

	/** One encoded access unit. */
	static final class Frame {
		final byte[] data; final boolean key;
		Frame(byte[] data, boolean key) { this.data = data; this.key = key; }
	}

	final DeviceServer dev;
	final String ffmpeg;
	final ServerSocket server;
	final Map<String, List<Frame>> clips = new ConcurrentHashMap<>();
	final Map<Integer, byte[]> tones = new ConcurrentHashMap<>();
	final List<Socket> sockets = new ArrayList<>();

	DeviceRtsp(DeviceServer dev, int port, String ffmpeg) throws IOException {
		this.dev = dev;
		this.ffmpeg = ffmpeg;
		server = new ServerSocket(port, 16, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::accept, "device-rtsp");
		t.setDaemon(true);
		t.start();
	}

	int port() { return server.getLocalPort(); }

	void close() {
		try {
			server.close();
		} catch (IOException e) {
		}
		synchronized (sockets) {
			for (Socket s : sockets) try { s.close(); } catch (IOException e) { }
		}
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				synchronized (sockets) { sockets.add(s); }
				Thread t = new Thread(() -> new Conn(s).run(), "device-rtsp-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Stream 1 (HD) is 640x360 (resolution code 143), any other 320x180 (code 163). */
	List<Frame> clip(int ch, int stream) {
		return clips.computeIfAbsent(ch + "/" + (stream == 1 ? 1 : 2), k -> encode(ch, stream == 1 ? "640x360" : "320x180"));
	}

	private List<Frame> encode(int ch, String size) {
		return frames(run("-f", "lavfi", "-i", "testsrc=size=" + size + ":rate=" + FPS + ",hue=h=" + (ch * 90),
				"-frames:v", Integer.toString(FRAMES), "-c:v", "libx264", "-preset", "ultrafast", "-profile:v", "baseline",
				"-x264-params", "keyint=" + GOP + ":min-keyint=" + GOP + ":scenecut=0:bframes=0:threads=1",
				"-pix_fmt", "yuv420p", "-f", "h264", "-"));
	}

	/** One second of the channel's tone (400 Hz for channel 0, 400 Hz higher for each next one) in G.711 u-law. */
	byte[] tone(int ch) {
		return tones.computeIfAbsent(ch, c -> run("-f", "lavfi", "-i", "sine=frequency=" + 400 * (c + 1) + ":sample_rate=8000:duration=1",
				"-ac", "1", "-f", "mulaw", "-"));
	}

	private byte[] run(String... args) {
		try {
			List<String> cmd = new ArrayList<>(List.of(ffmpeg, "-v", "error"));
			cmd.addAll(List.of(args));
			Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			byte[] out = p.getInputStream().readAllBytes();
			if (p.waitFor() != 0 || out.length == 0) throw new IOException("ffmpeg failed");
			return out;
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException("cannot encode the test stream with " + ffmpeg, e);
		}
	}

	/** Splits an Annex-B stream into access units: parameter sets travel with the next slice; SEI is dropped. */
	static List<Frame> frames(byte[] es) {
		List<Frame> out = new ArrayList<>();
		ByteArrayOutputStream cur = new ByteArrayOutputStream();
		boolean key = false, hasSlice = false;
		List<int[]> nals = new ArrayList<>();
		for (int i = 0, start = -1; i <= es.length; i++) {
			boolean sc = i + 3 <= es.length && es[i] == 0 && es[i + 1] == 0 && es[i + 2] == 1;
			if (sc || i == es.length) {
				if (start >= 0) {
					int end = i;
					while (end > start && es[end - 1] == 0) end--;
					nals.add(new int[]{start, end});
				}
				if (sc) {
					start = i + 3;
					i += 2;
				}
			}
		}
		for (int[] n : nals) {
			int type = es[n[0]] & 0x1f;
			boolean slice = type == 1 || type == 5;
			if (slice && (es[n[0] + 1] & 0x80) != 0 && hasSlice) {	// first_mb_in_slice == 0 starts a new picture
				out.add(new Frame(cur.toByteArray(), key));
				cur.reset();
				key = hasSlice = false;
			}
			if (type == 6 || type == 9) continue;
			if (!slice && hasSlice) {
				out.add(new Frame(cur.toByteArray(), key));
				cur.reset();
				key = hasSlice = false;
			}
			cur.write(0); cur.write(0); cur.write(0); cur.write(1);
			cur.write(es, n[0], n[1] - n[0]);
			key |= type == 5;
			hasSlice |= slice;
		}
		if (hasSlice) out.add(new Frame(cur.toByteArray(), key));
		return out;
	}

	/** The 24-byte codec header in front of every frame. */
	static byte[] header(int ch, int frameType, int size, long ms, int resolution, int frameRate, int counter) {
		ByteBuffer b = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) ch).put((byte) (frameType == 10 ? 0 /* G.711 u-law */ : 1 /* H.264 */)).put((byte) 0).put((byte) 1);
		b.putInt(size);
		b.put((byte) frameType).put((byte) ((ms % 1000) / 5)).put((byte) resolution).put((byte) frameRate);
		b.putInt((int) (ms / 1000)).putInt(0).putInt(counter);
		return b.array();
	}

	/** One client connection: RTSP requests in, responses and interleaved RTP out. */
	final class Conn {
		final Socket socket;
		OutputStream out;
		DeviceServer.User user;
		String session;
		Thread streamer;
		volatile boolean streaming;
		int seq = 1;
		final int ssrc = (int) System.nanoTime();

		Conn(Socket socket) { this.socket = socket; }

		void run() {
			try (Socket s = socket) {
				InputStream in = s.getInputStream();
				out = s.getOutputStream();
				while (true) {
					String head = readHead(in);
					if (head == null) break;
					String[] lines = head.split("\r\n");
					String[] start = lines[0].split(" ");
					Map<String, String> h = new LinkedHashMap<>();
					for (int i = 1; i < lines.length; i++) {
						int c = lines[i].indexOf(':');
						if (c > 0) h.put(lines[i].substring(0, c).trim().toLowerCase(), lines[i].substring(c + 1).trim());
					}
					int len = h.containsKey("content-length") ? Integer.parseInt(h.get("content-length")) : 0;
					in.readNBytes(len);
					if (start.length < 2) continue;
					if (!answer(start[0], start[1], h)) break;
				}
			} catch (IOException e) {
			} finally {
				stopStream();
			}
		}

		/** Reads up to the blank line, skipping any interleaved data the client sends. */
		private String readHead(InputStream in) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) >= 0) {
				if (b.size() == 0 && c == '$') {
					in.read();
					int l = (in.read() << 8) | in.read();
					in.readNBytes(l);
					continue;
				}
				if (b.size() == 0 && (c == '\r' || c == '\n')) continue;
				b.write(c);
				byte[] a = b.toByteArray();
				int n = a.length;
				if (n >= 4 && a[n - 4] == '\r' && a[n - 3] == '\n' && a[n - 2] == '\r' && a[n - 1] == '\n') return new String(a, StandardCharsets.UTF_8);
			}
			return null;
		}

		private boolean answer(String method, String uriText, Map<String, String> h) throws IOException {
			String cseq = h.getOrDefault("cseq", "0");
			URI uri = URI.create(uriText.trim());
			String path = uri.getPath() == null ? "" : uri.getPath().replaceAll("/+$", "");
			Map<String, String> q = DeviceServer.parseQuery(uri.getRawQuery());
			if (user == null && h.containsKey("authorization")) user = dev.authenticate(h.get("authorization"), method, false);
			dev.log.add(new DeviceServer.Req("RTSP", method, path, null, q, user == null ? null : user.name));
			switch (method) {
			case "OPTIONS":
				reply(200, "OK", cseq, "Public: OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, TEARDOWN\r\n", null);
				return true;
			case "DESCRIBE":
			case "SETUP": {
				if (user == null) {
					reply(401, "Unauthorized", cseq, "WWW-Authenticate: Digest realm=\"" + DeviceServer.REALM + "\", nonce=\"" + dev.newNonce() + "\"\r\n", null);
					return true;
				}
				String base = path.startsWith("/playback") ? "/playback" : path.startsWith("/live") ? "/live" : null;
				if (base == null) {
					reply(404, "Not Found", cseq, "", null);
					return true;
				}
				if (!dev.hasRight(user, base.equals("/live") ? "remote" : "search")) {
					reply(403, "Forbidden", cseq, "", null);
					return true;
				}
				if (method.equals("SETUP")) {
					if (session == null) session = String.format("%08X", dev.random.nextInt());
					reply(200, "OK", cseq, "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\nSession: " + session + "\r\n", null);
				} else {
					reply(200, "OK", cseq, "Content-Base: " + uriText + "/\r\nContent-Type: application/sdp\r\n", sdp());
				}
				return true;
			}
			default:
			}
			if (session == null || !session.equals(h.getOrDefault("session", "").split(";")[0].trim())) {
				reply(454, "Session Not Found", cseq, "", null);
				return !method.equals("TEARDOWN");
			}
			switch (method) {
			case "PAUSE":
				stopStream();
				reply(200, "OK", cseq, "Session: " + session + "\r\n", null);
				return true;
			case "PLAY":
				stopStream();
				reply(200, "OK", cseq, "Session: " + session + "\r\nRange: npt=0.000-\r\n", null);
				startStream(q);
				return true;
			case "TEARDOWN":
				stopStream();
				reply(200, "OK", cseq, "Session: " + session + "\r\n", null);
				return false;
			default:
				reply(501, "Not Implemented", cseq, "", null);
				return true;
			}
		}

		private String sdp() {
			List<Frame> f = clip(0, 2);
			byte[] sps = null, pps = null;
			byte[] d = f.get(0).data;
			for (int[] n : nals(d)) {
				int t = d[n[0]] & 0x1f;
				byte[] b = Arrays.copyOfRange(d, n[0], n[1]);
				if (t == 7) sps = b;
				else if (t == 8) pps = b;
			}
			Base64.Encoder e = Base64.getEncoder();
			return "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=recorder\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\na=control:*\r\n"
					+ "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
					+ "a=fmtp:96 packetization-mode=1;sprop-parameter-sets=" + e.encodeToString(sps) + "," + e.encodeToString(pps) + "\r\n"
					+ "a=control:trackID=0\r\n";
		}

		private List<int[]> nals(byte[] d) {
			List<int[]> r = new ArrayList<>();
			for (int i = 0; i + 4 <= d.length; i++) {
				if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 0 && d[i + 3] == 1) {
					if (!r.isEmpty()) r.get(r.size() - 1)[1] = i;
					r.add(new int[]{i + 4, d.length});
					i += 3;
				}
			}
			return r;
		}

		private void reply(int code, String text, String cseq, String headers, String body) throws IOException {
			byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			String msg = "RTSP/1.0 " + code + " " + text + "\r\nCSeq: " + cseq + "\r\n" + headers
					+ (b.length > 0 ? "Content-Length: " + b.length + "\r\n" : "") + "\r\n";
			synchronized (this) {
				out.write(msg.getBytes(StandardCharsets.UTF_8));
				out.write(b);
				out.flush();
			}
		}

		private void stopStream() {
			streaming = false;
			Thread t = streamer;
			if (t != null && t != Thread.currentThread()) {
				t.interrupt();
				try {
					t.join(2000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			streamer = null;
		}

		private void startStream(Map<String, String> q) {
			boolean live = !q.containsKey("Pb_video_channel_mask");
			String pre = live ? "Live_" : "Pb_";
			boolean iOnly = "1".equals(q.get("Iframe_only"));
			int stream = q.getOrDefault("Stream_index", "2").replace("/", "").trim().equals("1") ? 1 : 2;
			long startMs = live ? 0 : Long.parseLong(q.getOrDefault("Pb_start_time", "0").trim()) * 1000;
			long endMs = live ? 0 : Long.parseLong(q.getOrDefault("Pb_end_time", "0").trim()) * 1000;
			boolean back = "Backward".equals(q.get("Pb_direction"));
			int speed = Math.max(1, Integer.parseInt(q.getOrDefault("Pb_speed", "1").trim()));
			List<Integer> chs = channels(q, pre + "video_channel_mask", "0x1"), auds = channels(q, pre + "audio_channel_mask", "0");
			streaming = true;
			streamer = new Thread(() -> {
				try {
					stream(live, chs, auds, iOnly || back, stream, startMs, endMs, back, speed);
				} catch (IOException | InterruptedException e) {
				}
			}, "device-rtsp-stream");
			streamer.setDaemon(true);
			streamer.start();
		}

		/** The channels of a mask that the user may see. */
		private List<Integer> channels(Map<String, String> q, String key, String none) {
			int mask = (int) (long) Long.decode(q.getOrDefault(key, none).trim());
			List<Integer> chs = new ArrayList<>();
			for (int ch = 0; ch < dev.channels; ch++)
				if ((mask & (1 << ch)) != 0 && !(user.covert.length() > ch && user.covert.charAt(ch) == '1')) chs.add(ch);
			return chs;
		}

		/**
		 * Sends video (chs) and audio (auds) frames at the clip's rate: live from now, playback from the asked
		 * time through the recordings; backward from the end time when the start time is 0.
		 */
		private void stream(boolean live, List<Integer> chs, List<Integer> auds, boolean iOnly, int stream, long startMs, long endMs, boolean back, int speed)
				throws IOException, InterruptedException {
			int res = stream == 1 ? 143 : 163, step = 1000 / FPS, n = 8000 / FPS;
			if (back && startMs == 0) {
				startMs = endMs;
				endMs = 0;
			}
			long t = live ? System.currentTimeMillis() : startMs / (GOP * step) * (GOP * step);	// playback starts on a key frame
			int[] counter = new int[dev.channels];
			for (long tick = 0; streaming; tick++) {
				long now = System.currentTimeMillis();
				if (!live) {
					Long next = nextRecorded(chs, t, back, now);
					if (next == null || endMs > 0 && (back ? next < endMs : next > endMs)) {
						if (!chs.isEmpty()) send(chs.get(0), header(chs.get(0), 8, 0, t, res, FPS, 0), new byte[0]);
						return;
					}
					t = next;
				}
				int idx = (int) ((live ? tick : t / step) % FRAMES);	// live starts on a key frame
				for (int ch = 0; ch < dev.channels; ch++) {
					if (!live && !dev.recorded(ch, t / 1000, t / 1000 + 1, now / 1000)) continue;
					Frame f = chs.contains(ch) ? clip(ch, stream).get(idx) : null;
					if (f != null && (f.key || !iOnly)) send(ch, header(ch, f.key ? 5 : 0, f.data.length, t, res, live ? 0 : FPS, counter[ch]++), f.data);
					int off = (int) (t / step % FPS) * n;
					if (auds.contains(ch)) send(ch, header(ch, 10, n, t, res, live ? 0 : FPS, 0), Arrays.copyOfRange(tone(ch), off, off + n));
				}
				long wait = (iOnly && !live ? (long) GOP * step : step) / speed;
				Thread.sleep(wait);
				if (live) t += step;
				else t += (back ? -1 : 1) * (iOnly ? (long) GOP * step : step);
			}
		}

		/** The first recorded time from t on (or back from t), to the step. */
		private Long nextRecorded(List<Integer> chs, long t, boolean back, long nowMs) {
			long best = -1;
			for (DeviceServer.Recording r : dev.recordings) {
				if (!chs.contains(r.ch)) continue;
				long s = r.start * 1000, e = (r.end == 0 ? nowMs : r.end * 1000);
				if (t >= s && t < e) return t;
				if (!back && s > t && (best < 0 || s < best)) best = s;
				if (back && e <= t && e - 1 > best) best = e - 1;
			}
			return best < 0 ? null : best;
		}

		/** One frame as RTP packets on interleaved channel 0; the last carries the marker bit. */
		private void send(int ch, byte[] header, byte[] frame) throws IOException {
			byte[] all = new byte[24 + frame.length];
			System.arraycopy(header, 0, all, 0, 24);
			System.arraycopy(frame, 0, all, 24, frame.length);
			long rtpTs = (ByteBuffer.wrap(header, 12, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL) * 90000L + (header[9] & 0xff) * 450L;
			for (int off = 0; off < all.length; off += 1400) {
				int n = Math.min(1400, all.length - off);
				ByteBuffer p = ByteBuffer.allocate(4 + 12 + n);
				p.put((byte) '$').put((byte) 0).putShort((short) (12 + n));
				p.put((byte) 0x80).put((byte) (96 | (off + n == all.length ? 0x80 : 0)));
				p.putShort((short) seq++).putInt((int) rtpTs).putInt(ssrc);
				p.put(all, off, n);
				synchronized (this) {
					out.write(p.array());
				}
			}
			synchronized (this) {
				out.flush();
			}
		}
	}
}
