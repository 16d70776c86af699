/*
 * Stand-in for the grid's login server (XML-RPC login_to_simulator over HTTPS at
 * https://login.agni.lindenlab.com/cgi-bin/login.cgi), which is not rebuilt. It computes its answer
 * from the call it is sent and from stubs/data/accounts.txt (`first last password tosAgreed` a line)
 * and stubs/data/grid_tos.txt: a matching name and `$1$`+md5 password logs in; a wrong one is refused
 * with reason `key`; an account that has not agreed to the terms is refused with reason `tos` and the
 * terms until a call carries agree_to_tos="true", which records the agreement in memory. Listens on
 * 127.0.0.3:443 and answers on any path.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;

public class GridLogin {

	public static final String ADDRESS = "127.0.0.3";
	public static final int PORT = 443;

	/** Accounts ("first last" in lower case) that agreed to the terms in this JVM. */
	private final Set<String> agreed = ConcurrentHashMap.newKeySet();

	public void start() throws IOException {
		StandIns.serveHttps(ADDRESS, PORT, "GridLogin", this::handle);
	}

	/** Forgets the agreements recorded in memory; accounts.txt decides again. */
	public void forgetAgreements() {
		agreed.clear();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			if (!"POST".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			String reply;
			try {
				reply = answer(exchange.getRequestBody().readAllBytes());
			} catch (Exception e) {
				reply = fault(1, "Bad request: " + e);
			}
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	private String answer(byte[] request) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc;
		try (InputStream in = new ByteArrayInputStream(request)) {
			doc = factory.newDocumentBuilder().parse(in);
		}
		Element call = doc.getDocumentElement();
		Element methodName = child(call, "methodName");
		if (methodName == null || !methodName.getTextContent().trim().equals("login_to_simulator")) {
			return fault(2, "Unknown method.");
		}
		Element params = child(call, "params");
		Element param = params == null ? null : child(params, "param");
		Object value = param == null ? null : value(child(param, "value"));
		if (!(value instanceof Map)) {
			return fault(3, "login_to_simulator takes one struct.");
		}
		return response(login((Map<?, ?>) value));
	}

	private Map<String, Object> login(Map<?, ?> call) throws IOException {
		String first = String.valueOf(call.get("first")).trim();
		String last = String.valueOf(call.get("last")).trim();
		String passwd = String.valueOf(call.get("passwd")).trim();
		String key = (first + " " + last).toLowerCase(Locale.ROOT);
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		for (String line : StandIns.dataLines("accounts.txt")) {
			String[] account = line.split("\\s+");
			if (account.length < 4 || !(account[0] + " " + account[1]).toLowerCase(Locale.ROOT).equals(key)) {
				continue;
			}
			if (!passwd.equalsIgnoreCase("$1$" + md5(account[2].length() > 16 ? account[2].substring(0, 16) : account[2]))) {
				break;
			}
			if ("true".equals(String.valueOf(call.get("agree_to_tos")))) {
				agreed.add(key);
			}
			if (!Boolean.parseBoolean(account[3]) && !agreed.contains(key)) {
				reply.put("login", "false");
				reply.put("reason", "tos");
				reply.put("message", new String(Files.readAllBytes(StandIns.dataFile("grid_tos.txt").toPath()), StandardCharsets.UTF_8));
				return reply;
			}
			reply.put("login", "true");
			reply.put("first_name", "\"" + account[0] + "\"");
			reply.put("last_name", "\"" + account[1] + "\"");
			reply.put("agent_id", UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString());
			reply.put("session_id", UUID.randomUUID().toString());
			reply.put("secure_session_id", UUID.randomUUID().toString());
			reply.put("circuit_code", Integer.valueOf((int) (System.nanoTime() & 0x7fffffff)));
			reply.put("seconds_since_epoch", Integer.valueOf((int) (System.currentTimeMillis() / 1000)));
			reply.put("start_location", String.valueOf(call.get("start")));
			reply.put("message", "Welcome, " + account[0] + " " + account[1] + ".");
			return reply;
		}
		reply.put("login", "false");
		reply.put("reason", "key");
		reply.put("message", "Sorry! We couldn't log you in. Please check that your name and password are correct.");
		return reply;
	}

	// ---- XML-RPC ----

	private static Element child(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (name == null || ((Element) n).getTagName().equals(name))) {
				return (Element) n;
			}
		}
		return null;
	}

	private static Object value(Element value) {
		if (value == null) {
			return null;
		}
		Element typed = child(value, null);
		if (typed == null) {
			return value.getTextContent();
		}
		String text = typed.getTextContent().trim();
		switch (typed.getTagName()) {
		case "i4":
		case "int":
			return Integer.valueOf(text);
		case "boolean":
			return Boolean.valueOf(text.equals("1") || text.equalsIgnoreCase("true"));
		case "double":
			return Double.valueOf(text);
		case "struct":
			Map<String, Object> struct = new HashMap<String, Object>();
			for (Node n = typed.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && ((Element) n).getTagName().equals("member")) {
					Element name = child((Element) n, "name");
					if (name != null) {
						struct.put(name.getTextContent().trim(), value(child((Element) n, "value")));
					}
				}
			}
			return struct;
		case "array":
			List<Object> list = new ArrayList<Object>();
			Element data = child(typed, "data");
			for (Node n = data == null ? null : data.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && ((Element) n).getTagName().equals("value")) {
					list.add(value((Element) n));
				}
			}
			return list;
		default:
			return typed.getTextContent();
		}
	}

	private static String response(Map<String, Object> struct) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<methodResponse><params><param><value><struct>\n");
		for (Map.Entry<String, Object> member : struct.entrySet()) {
			xml.append("<member><name>").append(escape(member.getKey())).append("</name><value>");
			if (member.getValue() instanceof Integer) {
				xml.append("<i4>").append(member.getValue()).append("</i4>");
			} else {
				xml.append("<string>").append(escape(String.valueOf(member.getValue()))).append("</string>");
			}
			xml.append("</value></member>\n");
		}
		return xml.append("</struct></value></param></params></methodResponse>\n").toString();
	}

	private static String fault(int code, String message) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<methodResponse><fault><value><struct>"
				+ "<member><name>faultCode</name><value><i4>" + code + "</i4></value></member>"
				+ "<member><name>faultString</name><value><string>" + escape(message) + "</string></value></member>"
				+ "</struct></value></fault></methodResponse>\n";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
