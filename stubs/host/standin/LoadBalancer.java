/*
 * Stand-in for the product's own load balancer (lb.service.example:443, TLS 1.2), which is not
 * rebuilt. It computes its answer from the line it is sent: `Android_<version>|<licence>` gets
 * `versionOutdated` first when the version is older than the configured minimum, then `serverData`,
 * the proxy's host and port, and `false` (the app logs into the grid on the device). Listens on
 * 127.0.0.2:443, the address stubs/hosts gives lb.service.example.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;

public class LoadBalancer extends LineServer {

	public static final String ADDRESS = "127.0.0.2";
	public static final int PORT = 443;

	private final String proxyHost;
	private final int proxyPort;
	private final String minimumVersion;

	public LoadBalancer(String proxyHost, int proxyPort, String minimumVersion) {
		super(ADDRESS, PORT);
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.minimumVersion = minimumVersion;
	}

	@Override
	void serve(BufferedReader in, Writer out) throws IOException {
		String request = in.readLine();
		if (request == null || !request.startsWith("Android_") || request.indexOf('|') < 0) {
			return;
		}
		String version = request.substring("Android_".length(), request.indexOf('|'));
		if (StandIns.compareVersions(version, minimumVersion) < 0) {
			writeLine(out, "versionOutdated");
		}
		writeLine(out, "serverData");
		writeLine(out, proxyHost);
		writeLine(out, Integer.toString(proxyPort));
		writeLine(out, "false");
	}
}
