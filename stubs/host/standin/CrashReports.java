/*
 * Stand-in for the product's crash report receiver (https://stacktraces.example/st_server.php),
 * which is not rebuilt. It takes the form POST (application/x-www-form-urlencoded) on any path,
 * decodes the fields it is sent, keeps them in memory (received()) and appends them to a file, and
 * answers 200. Listens on 127.0.0.5:443.
 */
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;

public class CrashReports {

	public static final String ADDRESS = "127.0.0.5";
	public static final int PORT = 443;

	private static final List<Map<String, String>> RECEIVED = new CopyOnWriteArrayList<Map<String, String>>();

	private final File log;

	/**
	 * @param log file each report is appended to (its folder is created when needed)
	 */
	public CrashReports(File log) {
		this.log = log;
	}

	/** Every report received in this JVM, oldest first: the decoded form fields in their order. */
	public static List<Map<String, String>> received() {
		return Collections.unmodifiableList(new ArrayList<Map<String, String>>(RECEIVED));
	}

	public void start() throws IOException {
		StandIns.serveHttps(ADDRESS, PORT, "CrashReports", this::handle);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			if (!"POST".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			Charset charset = StandardCharsets.UTF_8;
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.toLowerCase(java.util.Locale.ROOT).contains("charset=")) {
				try {
					charset = Charset.forName(type.substring(type.toLowerCase(java.util.Locale.ROOT).indexOf("charset=") + 8).split(";")[0].trim());
				} catch (Exception e) {
					// keep UTF-8
				}
			}
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			Map<String, String> fields = new LinkedHashMap<String, String>();
			for (String pair : body.split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset);
				fields.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset));
			}
			RECEIVED.add(Collections.unmodifiableMap(fields));
			keep(exchange.getRequestURI().getPath(), fields);
			byte[] ok = "OK\n".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, ok.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(ok);
			}
		}
	}

	/** Appends a report: a header line, then `name: value` lines, continuation lines indented. */
	private synchronized void keep(String path, Map<String, String> fields) {
		try {
			if (log.getParentFile() != null) {
				log.getParentFile().mkdirs();
			}
			try (Writer out = new OutputStreamWriter(new FileOutputStream(log, true), StandardCharsets.UTF_8)) {
				out.write("=== crash report " + new java.util.Date() + " POST " + path + "\n");
				for (Map.Entry<String, String> field : fields.entrySet()) {
					out.write(field.getKey() + ": " + field.getValue().replace("\n", "\n  ") + "\n");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
