/*
 * Starts the stand-ins for the servers the app talks to: the product's own back end (load balancer,
 * proxy and licence server) and the grid's servers (login, map tiles), plus the crash report
 * receiver. None of them is rebuilt; each computes its answers from what it is sent and from the
 * data files in stubs/data/ (no canned replies to fixed inputs).
 *
 * Paths are resolved against the project root: the system property standin.root if set, otherwise
 * the working directory (the project root in Maven runs).
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIns {

	public static final String PROXY_HOST = "localhost";
	public static final int PROXY_PORT = 7443;
	/** Oldest client version the balancer and the proxy accept without complaint. */
	public static final String MINIMUM_VERSION = "1.34";

	private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

	private static SSLContext sslContext;
	private static boolean started = false;
	private static LoadBalancer balancer;
	private static ProxyServer proxy;
	private static GridLogin gridLogin;
	private static MapTiles mapTiles;
	private static CrashReports crashReports;

	private StandIns() {
	}

	/**
	 * Starts every stand-in with the default settings, once per JVM. All threads are daemons.
	 */
	public static synchronized void startAll() {
		if (started) {
			return;
		}
		try {
			proxy = new ProxyServer(PROXY_PORT, MINIMUM_VERSION);
			proxy.start();
			balancer = new LoadBalancer(PROXY_HOST, PROXY_PORT, MINIMUM_VERSION);
			balancer.start();
			gridLogin = new GridLogin();
			gridLogin.start();
			mapTiles = new MapTiles();
			mapTiles.start();
			crashReports = new CrashReports(file(System.getProperty("standin.crashReports", "target/standin-crash-reports.txt")));
			crashReports.start();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		started = true;
	}

	/**
	 * Replaces the running load balancer (started by startAll if needed) with one that hands out the
	 * given proxy and asks for the given minimum version.
	 */
	public static synchronized LoadBalancer restartBalancer(String proxyHost, int proxyPort, String minimumVersion) {
		startAll();
		balancer.stop();
		balancer = new LoadBalancer(proxyHost, proxyPort, minimumVersion);
		try {
			balancer.start();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return balancer;
	}

	/** Puts back the load balancer with the default settings. */
	public static LoadBalancer restartBalancer() {
		return restartBalancer(PROXY_HOST, PROXY_PORT, MINIMUM_VERSION);
	}

	public static synchronized GridLogin gridLogin() {
		startAll();
		return gridLogin;
	}

	/** The crash reports received so far in this JVM, each a map of the decoded form fields. */
	public static List<Map<String, String>> crashReports() {
		return CrashReports.received();
	}

	/** Starts everything and waits (for a start from the command line). */
	public static void main(String[] args) throws InterruptedException {
		startAll();
		System.out.println("stand-ins running");
		Thread.currentThread().join();
	}

	// ---- shared by the stand-ins ----

	static File file(String path) {
		File f = new File(path);
		return f.isAbsolute() ? f : new File(System.getProperty("standin.root", System.getProperty("user.dir")), path);
	}

	static File dataFile(String name) {
		return file("stubs/data/" + name);
	}

	/** The lines of a data file without blank lines and # comments. */
	static List<String> dataLines(String name) throws IOException {
		List<String> lines = new ArrayList<String>();
		for (String line : Files.readAllLines(dataFile(name).toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().length() > 0 && !line.startsWith("#")) {
				lines.add(line.trim());
			}
		}
		return lines;
	}

	/** The server context with the key from stubs/server.p12. */
	public static synchronized SSLContext sslContext() throws IOException {
		if (sslContext == null) {
			try (InputStream in = new FileInputStream(file(System.getProperty("standin.keystore", "stubs/server.p12")))) {
				KeyStore keyStore = KeyStore.getInstance("PKCS12");
				keyStore.load(in, KEYSTORE_PASSWORD);
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(keyStore, KEYSTORE_PASSWORD);
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(kmf.getKeyManagers(), null, null);
				sslContext = context;
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException("cannot load the stand-in key", e);
			}
		}
		return sslContext;
	}

	/** A pool of daemon threads. */
	static ExecutorService daemonPool(final String name) {
		return Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, name);
			t.setDaemon(true);
			return t;
		});
	}

	/** Starts an HTTPS server with this certificate at the address, answering every path. */
	static void serveHttps(String address, int port, String name, HttpHandler handler) throws IOException {
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(address), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		server.setExecutor(daemonPool(name));
		server.createContext("/", handler);
		runAsDaemon(server::start);
	}

	/** Runs a task on a new daemon thread, so the threads it creates are daemons too. */
	static void runAsDaemon(final Runnable task) throws IOException {
		final IOException[] failure = new IOException[1];
		Thread t = new Thread(() -> {
			try {
				task.run();
			} catch (UncheckedIOException e) {
				failure[0] = e.getCause();
			}
		});
		t.setDaemon(true);
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	/**
	 * Compares versions such as 1.34.1315 numerically part by part (missing or non-numeric parts
	 * count as 0). Returns a negative number when a is older than b.
	 */
	static int compareVersions(String a, String b) {
		String[] pa = a.trim().split("\\.");
		String[] pb = b.trim().split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			long na = i < pa.length ? leadingNumber(pa[i]) : 0;
			long nb = i < pb.length ? leadingNumber(pb[i]) : 0;
			if (na != nb) {
				return na < nb ? -1 : 1;
			}
		}
		return 0;
	}

	private static long leadingNumber(String part) {
		int end = 0;
		while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
			end++;
		}
		return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
	}
}
