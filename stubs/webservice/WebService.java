/*
 * Stand-in for the video web service that the app talks to. The real one fronts recorders that
 * command cameras and can't be had here, so this small server plays its part on 127.0.0.1: it
 * keeps the servers, accounts and cameras of service.txt beside it, and computes every reply from
 * that state and the request. Frames are drawn, not recorded: each shows the camera's name, the
 * time and the camera's PTZ position.
 *
 * Start it from the project's folder: java stubs/webservice/WebService.java PORT [DATA FILE]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class WebService {

	static class Server {
		String id, name;
		boolean login;
	}

	static class Camera {
		String server, i, p, d, name;
		int disabled, ptz;
		int pan, tilt, zoom;
	}

	/** A search plays its span back in steps of STEP_MS; frame is the one last pulled. */
	static class Search {
		Camera cam;
		long start, end;
		int frame = -1;
	}

	static final long STEP_MS = 30000;
	static final List<Server> servers = new ArrayList<>();
	static final Map<String, String> accounts = new HashMap<>();
	static final List<Camera> cameras = new ArrayList<>();
	static final Set<String> sessions = new HashSet<>();
	static final Map<String, Search> searches = new HashMap<>();
	static final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws IOException {
		load(args.length > 1 ? args[1] : "stubs/webservice/service.txt");
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		http.createContext("/", WebService::handle);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		System.out.println("Web service stand-in listening on http://127.0.0.1:" + args[0]);
	}

	static void load(String file) throws IOException {
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			String[] f = line.split("\t");
			if (f[0].equals("server")) {
				Server s = new Server();
				s.id = f[1];
				s.login = f[2].equals("yes");
				s.name = f[3];
				servers.add(s);
			} else if (f[0].equals("account")) {
				accounts.put(f[1], f[2]);
			} else if (f[0].equals("camera")) {
				Camera c = new Camera();
				c.server = f[1];
				c.i = f[2];
				c.p = f[3];
				c.d = f[4];
				c.disabled = Integer.parseInt(f[5]);
				c.ptz = Integer.parseInt(f[6]);
				c.name = f[7];
				cameras.add(c);
			}
		}
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> q = params(ex.getRequestURI().getRawQuery());
			if ("POST".equals(ex.getRequestMethod())) {
				q.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			}
			String path = ex.getRequestURI().getPath();
			synchronized (WebService.class) {
				switch (path) {
				case "/login.web":
					if ("POST".equals(ex.getRequestMethod())) {
						login(ex, q);
					} else {
						serverList(ex);
					}
					break;
				case "/config.web":
					config(ex, q);
					break;
				case "/pull.web":
					pull(ex, q);
					break;
				case "/search.web":
					search(ex, q);
					break;
				case "/timestamp.web":
					timestamp(ex, q);
					break;
				case "/ptz.web":
					ptz(ex, q);
					break;
				default:
					send(ex, 404, "text/plain", "No such page: " + path);
				}
			}
		} catch (RuntimeException e) {
			send(ex, 400, "text/plain", "Bad request: " + e);
		} finally {
			ex.close();
		}
	}

	static void serverList(HttpExchange ex) throws IOException {
		StringBuilder sb = new StringBuilder("{\"list\":[");
		for (Server s : servers) {
			if (sb.charAt(sb.length() - 1) == '}') {
				sb.append(',');
			}
			sb.append("{\"name\":").append(quote(s.name)).append(",\"id\":").append(quote(s.id))
					.append(",\"login\":").append(s.login).append('}');
		}
		send(ex, 200, "application/json", sb.append("]}").toString());
	}

	/** The app reads a body of more than 9 bytes as a failed login, so a session is 8 characters. */
	static void login(HttpExchange ex, Map<String, String> q) throws IOException {
		String pass = accounts.get(q.get("u"));
		if (pass == null || !pass.equals(q.get("p"))) {
			send(ex, 200, "text/plain", "Login failed: bad username or password");
			return;
		}
		String session = String.format("%08x", random.nextInt());
		sessions.add(session);
		send(ex, 200, "text/plain", session);
	}

	static void config(HttpExchange ex, Map<String, String> q) throws IOException {
		String s = q.get("s");
		if (servers.stream().noneMatch(srv -> srv.id.equals(s))) {
			send(ex, 404, "text/plain", "No such server: " + s);
			return;
		}
		StringBuilder sb = new StringBuilder("{\"Cameras\":[");
		for (Camera c : cameras) {
			if (!c.server.equals(s)) {
				continue;
			}
			if (sb.charAt(sb.length() - 1) == '}') {
				sb.append(',');
			}
			sb.append("{\"name\":").append(quote(c.name)).append(",\"disabled\":").append(c.disabled)
					.append(",\"ptz\":").append(c.ptz).append(",\"i\":").append(quote(c.i))
					.append(",\"p\":").append(quote(c.p)).append(",\"d\":").append(quote(c.d)).append('}');
		}
		send(ex, 200, "application/json", sb.append("]}").toString());
	}

	static Camera camera(Map<String, String> q) {
		for (Camera c : cameras) {
			if (c.server.equals(q.get("s")) && c.i.equals(q.get("i")) && c.p.equals(q.get("p"))
					&& c.d.equals(q.get("d"))) {
				return c;
			}
		}
		return null;
	}

	static void pull(HttpExchange ex, Map<String, String> q) throws IOException {
		long time = System.currentTimeMillis();
		Camera cam;
		if (q.containsKey("search_id")) {
			Search search = searches.get(q.get("search_id"));
			if (search == null || search.start + (search.frame + 1) * STEP_MS > search.end) {
				send(ex, 404, "text/plain", "No more recorded frames");
				return;
			}
			search.frame++;
			time = search.start + search.frame * STEP_MS;
			cam = search.cam;
		} else {
			cam = camera(q);
		}
		if (cam == null) {
			send(ex, 404, "text/plain", "No such camera");
			return;
		}
		int w = Integer.parseInt(q.getOrDefault("w", "320"));
		int h = Integer.parseInt(q.getOrDefault("h", "240"));
		BufferedImage img = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((cam.name.hashCode() & 0xff) / 255f, 0.5f, 0.45f));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, h / 10)));
		int line = g.getFontMetrics().getHeight();
		g.drawString(cam.name, 4, line);
		g.drawString(format(time), 4, 2 * line);
		if (cam.ptz == 1) {
			g.drawString(position(cam), 4, 3 * line);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		// Sent as application/octet-stream: the app reads frames through URL.getContent(), which on
		// Android hands back the stream whatever the type, while the JVM's own image handlers would
		// hand back an ImageProducer for an image/* type.
		send(ex, 200, "application/octet-stream", out.toByteArray());
	}

	static void search(HttpExchange ex, Map<String, String> q) throws IOException {
		Camera cam = camera(q);
		if (cam == null) {
			send(ex, 404, "text/plain", "No such camera");
			return;
		}
		Search search = new Search();
		search.cam = cam;
		search.start = parse(q.get("start"));
		search.end = parse(q.get("end"));
		String id = Integer.toString(searches.size() + 1);
		searches.put(id, search);
		send(ex, 200, "text/plain", "search_id=" + id);
	}

	static void timestamp(HttpExchange ex, Map<String, String> q) throws IOException {
		Search search = searches.get(q.get("search_id"));
		if (search == null) {
			send(ex, 404, "text/plain", "No such search");
			return;
		}
		send(ex, 200, "text/plain", format(search.start + Math.max(search.frame, 0) * STEP_MS));
	}

	/**
	 * Without dir, the camera's presets. With it, the camera moves one step that way: u, d, l, r and
	 * their pairs from the buttons, n, s, e, w and their pairs from a drag, i and o to zoom; "n"
	 * alone, which the app sends when a finger lifts, stops it and moves nothing.
	 */
	static void ptz(HttpExchange ex, Map<String, String> q) throws IOException {
		Camera cam = camera(q);
		if (cam == null || cam.ptz != 1) {
			send(ex, 404, "text/plain", "No such PTZ camera");
			return;
		}
		String dir = q.get("dir");
		if (dir == null) {
			send(ex, 200, "application/json", "{\"Presets\":[{\"id\":\"1\",\"name\":\"Home\"},"
					+ "{\"id\":\"2\",\"name\":" + quote(cam.name + " Wide") + "}]}");
			return;
		}
		if (!dir.equals("n")) {
			for (char c : dir.toCharArray()) {
				switch (c) {
				case 'u': case 'n': cam.tilt++; break;
				case 'd': case 's': cam.tilt--; break;
				case 'l': case 'w': cam.pan--; break;
				case 'r': case 'e': cam.pan++; break;
				case 'i': cam.zoom++; break;
				case 'o': cam.zoom = Math.max(0, cam.zoom - 1); break;
				default: throw new IllegalArgumentException("direction " + dir);
				}
			}
		}
		send(ex, 200, "text/plain", position(cam));
	}

	static String position(Camera cam) {
		return "pan " + cam.pan + " tilt " + cam.tilt + " zoom " + cam.zoom;
	}

	static SimpleDateFormat dateFormat() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f;
	}

	static String format(long time) {
		return dateFormat().format(new Date(time));
	}

	static long parse(String time) {
		try {
			return dateFormat().parse(time).getTime();
		} catch (Exception e) {
			throw new IllegalArgumentException("time " + time);
		}
	}

	static Map<String, String> params(String query) {
		Map<String, String> map = new HashMap<>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
