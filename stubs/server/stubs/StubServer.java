/*
 * Stand-in for the three servers that TouchShow talks to, which can't be had here: the update
 * message server (update_url), the image recognition server (image_upload_url and _187) and the
 * ARO content server. One HTTP server on loopback, built on the JDK's com.sun.net.httpserver; its
 * data lives in stubs/data. Tests and the launcher start it in-process.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

public class StubServer {

	/** The port that res/values/strings.xml names. */
	public static final int PORT = 18086;

	public static final String BASE = "http://127.0.0.1:" + PORT;

	/** Mean difference per grid cell (0-255) under which an uploaded picture matches a target. */
	private static final int MATCH_THRESHOLD = 40;

	private static final int GRID = 16;

	private static HttpServer server;

	private final File data;

	private StubServer(File data) {
		this.data = data;
	}

	/**
	 * Starts the server once per process; later calls, from any class loader, do nothing. The
	 * system property stubs.update names the file of stubs/data/update that the update URL
	 * answers: none (the default), type1, type2 or type3.
	 */
	public static synchronized void start() throws IOException {
		if (server != null || Boolean.getBoolean("stubs.started")) {
			return;
		}
		StubServer stub = new StubServer(new File("stubs/data"));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		System.setProperty("stubs.started", "true");
		server.createContext("/update", exchange -> stub.update(exchange));
		server.createContext("/recognize", exchange -> stub.recognize(exchange));
		server.createContext("/admin/qrCodeAccess.htm", exchange -> stub.aro(exchange));
		server.createContext("/media/", exchange -> stub.media(exchange));
		server.createContext("/", exchange -> send(exchange, 404, new byte[0]));
		server.start();
	}

	private void update(HttpExchange exchange) throws IOException {
		send(exchange, 200, Files.readAllBytes(new File(data, "update/" + System.getProperty("stubs.update", "none") + ".properties").toPath()));
	}

	/**
	 * Multipart POST with parts pic (a JPEG) or str (feature points), device and accessKey.
	 * Answers the ARO link of the nearest registered target, or an empty body.
	 */
	private void recognize(HttpExchange exchange) throws IOException {
		String answer = "";
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if ("POST".equals(exchange.getRequestMethod()) && type != null && type.contains("boundary=")) {
			Map<String, byte[]> parts = parseMultipart(readAll(exchange.getRequestBody()),
					type.substring(type.indexOf("boundary=") + "boundary=".length()));
			byte[] key = parts.get("accessKey");
			if (parts.containsKey("pic") && key != null && key.length > 0) {
				BufferedImage picture = ImageIO.read(new ByteArrayInputStream(parts.get("pic")));
				if (picture != null) {
					answer = nearestTarget(grid(picture));
				}
			}
		}
		send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
	}

	private String nearestTarget(int[] picture) throws IOException {
		Properties targets = load(new File(data, "targets/targets.properties"));
		String best = "";
		long bestDifference = (long) MATCH_THRESHOLD * GRID * GRID;
		for (String name : targets.stringPropertyNames()) {
			BufferedImage target = ImageIO.read(new File(data, "targets/" + name));
			int[] cells = grid(target);
			long difference = 0;
			for (int i = 0; i < cells.length; i++) {
				difference += Math.abs(cells[i] - picture[i]);
			}
			if (difference < bestDifference) {
				bestDifference = difference;
				best = targets.getProperty(name).replace("{base}", BASE);
			}
		}
		return best;
	}

	/** The picture reduced to a GRID x GRID grid of mean gray values. */
	private static int[] grid(BufferedImage image) {
		int[] sums = new int[GRID * GRID];
		int[] counts = new int[GRID * GRID];
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int rgb = image.getRGB(x, y);
				int gray = (((rgb >> 16) & 0xff) * 30 + ((rgb >> 8) & 0xff) * 59 + (rgb & 0xff) * 11) / 100;
				int cell = (y * GRID / image.getHeight()) * GRID + x * GRID / image.getWidth();
				sums[cell] += gray;
				counts[cell]++;
			}
		}
		for (int i = 0; i < sums.length; i++) {
			sums[i] = counts[i] == 0 ? 0 : sums[i] / counts[i];
		}
		return sums;
	}

	/** ARO XML chosen by the query parameter aro, with {base} pointing at this server. */
	private void aro(HttpExchange exchange) throws IOException {
		String name = query(exchange, "aro");
		File file = new File(data, "aro/" + name + ".xml");
		if (name == null || !name.matches("[A-Za-z0-9_]+") || !file.isFile()) {
			send(exchange, 404, new byte[0]);
			return;
		}
		String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		send(exchange, 200, xml.replace("{base}", BASE).getBytes(StandardCharsets.UTF_8));
	}

	private void media(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/media/".length());
		File file = new File(data, "media/" + name);
		if (!name.matches("[A-Za-z0-9_.]+") || !file.isFile()) {
			send(exchange, 404, new byte[0]);
			return;
		}
		send(exchange, 200, Files.readAllBytes(file.toPath()));
	}

	private static String query(HttpExchange exchange, String name) {
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) {
					return pair.substring(name.length() + 1);
				}
			}
		}
		return null;
	}

	/** Splits a multipart body into its named parts, each without its trailing line break. */
	private static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
		Map<String, byte[]> parts = new HashMap<>();
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headersStart = start + delimiter.length + 2;
			int next = indexOf(body, delimiter, headersStart);
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			if (next < 0 || headersEnd < 0 || headersEnd > next) {
				break;
			}
			String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
			int nameAt = headers.indexOf("name=\"");
			if (nameAt >= 0) {
				String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
				int contentStart = headersEnd + 4;
				int contentEnd = Math.max(contentStart, next - 2);
				byte[] content = new byte[contentEnd - contentStart];
				System.arraycopy(body, contentStart, content, 0, content.length);
				parts.put(name, content);
			}
			start = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static Properties load(File file) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(file.toPath())) {
			properties.load(in);
		}
		return properties;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		return in.readAllBytes();
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
