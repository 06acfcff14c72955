// Stand-in for the app's update server: java stubs/UpdateServer.java PORT DIR
// DIR holds PACKAGE.properties, that package's newest release (v_no, force, msg, title, site, sign,
// and apk, the file to offer, relative to DIR).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class UpdateServer {
	public static void main(String[] args) throws IOException {
		Path dir = Paths.get(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/api/update", exchange -> {
			String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
			String pkg = "";
			String query = exchange.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				if (pair.startsWith("package=")) {
					pkg = URLDecoder.decode(pair.substring(8), "UTF-8");
				}
			}
			Properties release = release(dir, pkg);
			String json;
			if (release == null) {
				json = "{\"code\":\"0\",\"msg\":" + quote("No release for package " + pkg)
						+ ",\"datas\":{\"title\":\"UpdateServer\",\"site\":" + quote(base)
						+ ",\"sign\":\"UpdateServer stand-in\"}}";
			} else {
				json = "{\"code\":\"1\",\"msg\":" + quote(release.getProperty("msg"))
						+ ",\"datas\":{\"v_no\":" + Integer.parseInt(release.getProperty("v_no"))
						+ ",\"path\":" + quote(base + "apk/" + pkg);
				for (String key : new String[] {"title", "site", "sign", "force"}) {
					json += ",\"" + key + "\":" + quote(release.getProperty(key, ""));
				}
				json += "}}";
			}
			send(exchange, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/apk/", exchange -> {
			Properties release = release(dir, exchange.getRequestURI().getPath().substring(5));
			if (release == null) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
			} else {
				send(exchange, "application/vnd.android.package-archive",
						Files.readAllBytes(dir.resolve(release.getProperty("apk"))));
			}
		});
		server.start();
		System.out.println("UpdateServer on port " + args[0] + ", releases in " + dir);
	}

	private static Properties release(Path dir, String pkg) throws IOException {
		Path file = dir.resolve(pkg + ".properties");
		if (!Files.isRegularFile(file)) {
			return null;
		}
		Properties release = new Properties();
		try (Reader reader = Files.newBufferedReader(file)) {
			release.load(reader);
		}
		return release;
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String quote(String text) {
		StringBuilder json = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			json.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return json.append('"').toString();
	}
}
