/*
 * Stand-in for the product's own proxy server, its licence server and its billing side (TLS 1.2),
 * which are not rebuilt. It computes its answers from the lines it is sent and from the data files
 * stubs/data/eula.txt and stubs/data/charges.txt:
 * - `getEula`: sends the terms text and closes.
 * - `getCharge`: sends the licence options `id<m>name<m>price<m>days<m>months<m>years` and closes.
 * - `Android`: sends the hello line, reads the nine login lines (PROTOCOL.md section 1) and answers.
 *   The licence is always refused (LOGIN_LICENSE_INVALID with an expiry date in the past) and a
 *   licence purchase is always answered unpaid (LOGIN_LICENSE_REQUEST_INSUFFICIENT_MONEY). No
 *   setting, file or switch makes it accept.
 * Listens on 127.0.0.1 (localhost, the host the LoadBalancer hands out).
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

public class ProxyServer extends LineServer {

	public static final String ADDRESS = "127.0.0.1";
	public static final String HELLO = "mgc server ready (Android version)";
	/** Number of lines the client sends after the hello line. */
	static final int LOGIN_LINES = 9;

	// IOCommand ordinals used in the login answer
	static final String LOGIN_VERSION = "0";
	static final String LOGIN_VERSION_ERROR = "1";
	static final String LOGIN_LICENSE = "3";
	static final String LOGIN_ERROR = "4";
	static final String LOGIN_FAILED = "5";
	static final String LOGIN_LICENSE_INVALID = "15";
	static final String LOGIN_LICENSE_REQUEST = "17";
	static final String LOGIN_LICENSE_REQUEST_INSUFFICIENT_MONEY = "18";
	static final String LOGIN_LICENSE_REQUEST_ERROR_INTERNAL = "20";

	private final String minimumVersion;

	public ProxyServer(int port, String minimumVersion) {
		super(ADDRESS, port);
		this.minimumVersion = minimumVersion;
	}

	@Override
	void serve(BufferedReader in, Writer out) throws IOException {
		String first = in.readLine();
		if ("getEula".equals(first)) {
			for (String line : Files.readAllLines(StandIns.dataFile("eula.txt").toPath(), StandardCharsets.UTF_8)) {
				writeLine(out, line);
			}
		} else if ("getCharge".equals(first)) {
			for (String line : StandIns.dataLines("charges.txt")) {
				if (line.split("<m>").length == 6) {
					writeLine(out, line);
				}
			}
		} else if ("Android".equals(first)) {
			writeLine(out, HELLO);
			String[] lines = new String[LOGIN_LINES];
			for (int i = 0; i < LOGIN_LINES; i++) {
				lines[i] = in.readLine();
				if (lines[i] == null) {
					return;
				}
			}
			writeLine(out, answerLogin(lines));
		}
	}

	/**
	 * The answer to the login lines: version, licence (or licence request), first name, last name,
	 * password data, start location, grid URI, XML-RPC login reply (Base64), gzipped login data.
	 */
	String answerLogin(String[] lines) throws IOException {
		String[] version = lines[0].split("<m>", -1);
		if (version.length != 2 || !version[0].equals(LOGIN_VERSION + LOGIN_VERSION)) {
			return LOGIN_ERROR + "<m>Unexpected version line.";
		}
		if (StandIns.compareVersions(version[1], minimumVersion) < 0) {
			return LOGIN_VERSION_ERROR;
		}
		String[] licence = lines[1].split("<m>", -1);
		boolean request = licence[0].equals(LOGIN_LICENSE_REQUEST) && licence.length == 3;
		if (!request && !(licence[0].equals(LOGIN_LICENSE) && licence.length == 2)) {
			return LOGIN_ERROR + "<m>Unexpected licence line.";
		}
		if (lines[2].trim().isEmpty() || lines[3].trim().isEmpty()) {
			return LOGIN_FAILED + "<m>" + encode("Please enter your first and last name.");
		}
		if (!isGridLoginReply(lines[7])) {
			return LOGIN_FAILED + "<m>" + encode("The grid login data is missing.");
		}
		if (request) {
			// billing: the purchase of a known licence option is never paid
			for (String charge : StandIns.dataLines("charges.txt")) {
				if (charge.split("<m>")[0].equals(licence[2])) {
					return LOGIN_LICENSE_REQUEST_INSUFFICIENT_MONEY;
				}
			}
			return LOGIN_LICENSE_REQUEST_ERROR_INTERNAL;
		}
		// licence server: always refused, expired yesterday
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String expired = format.format(new Date(System.currentTimeMillis() - 24L * 60 * 60 * 1000));
		return LOGIN_LICENSE_INVALID + "<m>" + expired + "<m>Ext";
	}

	/** True when the line is Base64 of an XML-RPC methodResponse. */
	private static boolean isGridLoginReply(String line) {
		try {
			return new String(Base64.getMimeDecoder().decode(line.trim()), StandardCharsets.UTF_8).contains("methodResponse");
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/** IOTools.encodeString and escapeNewLines of the client, for a message field. */
	static String encode(String text) {
		return text.replace("§", "§u").replace("<", "§l").replace(">", "§r")
				.replace("\r\n", "<n>").replace("\n", "<n>").replace("\r", "<n>");
	}
}
