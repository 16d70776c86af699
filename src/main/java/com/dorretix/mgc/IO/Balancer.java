package com.dorretix.mgc.IO;

import com.dorretix.utils.SocketConnection;

import java.security.cert.X509Certificate;

/**
 * Load balancing class.<br>
 * <br>
 * This class connects to our load balancing server and requests a server address and port.
 */
public class Balancer {


	//Constants
	private static final int CONNECTION_TIMEOUT = 30000; //30 seconds

	//Data members
	private X509Certificate[] trustedRoots;
	private String clientVersion;
	private String licenseString;
	/**
	 * Set by each requestServerAddress call that reads a first reply line, and left unchanged when
	 * connecting, TLS or writing fails.
	 */
	public boolean clientNeedsUpdate = false;

	/**
	 * Constructor
	 * @param licenseString License string supplied by the user
	 * @param clientVersion MobileGridClient version string
	 * @param trustedRoots Trusted certificate roots
	 */
	public Balancer(String licenseString, String clientVersion, X509Certificate[] trustedRoots)
	{
		this.trustedRoots = trustedRoots;
		this.clientVersion = clientVersion;
		this.licenseString = licenseString;
		// Keeps the field non-null, so the request carries the literal text "null" as the license.
		if(licenseString == null) {
			this.licenseString = "null";
		}
	}

	/**
	 * Requests an server address and port from the load balancing server.<br>
	 * <br>
	 * Blocking method.
	 * @return A new ServerSocketAddress object. On error, this method returns null.
	 */
	public ServerSocketAddress requestServerAddress() {

		ServerSocketAddress retval = null;
		String address = null;
		String port = null;
		String secure = null;

		SocketConnection connection = null;

		try {

			//Connect to our load balancing server via TLS (port 443)
			connection = new SocketConnection("lb.service.example", 443, this.trustedRoots);
			connection.setTimeout(CONNECTION_TIMEOUT);

			//Prepare our license and version string
			String clientVersion = "Android_" + this.clientVersion;
			String license = this.licenseString;
			// For example, version "2.1" and license "ABC" give "Android_2.1|ABC".
			String connectionString = clientVersion + "|" + license;

			//Connect to load balancer. Write version and license string
			if(connection.connect()) {
				if(connection.startEncryption()) {
					if(connection.writeLine(connectionString)) {

						// Expected reply is an optional "versionOutdated" line, then "serverData",
						// then address, port and secure flag, one per line.
						String readLine = connection.readLine(false);

						if(readLine != null)
						{
							//Update mode request?
							if(readLine.equals("versionOutdated")) {
								//The client needs an update!
								clientNeedsUpdate = true;

								//Fetch another line
								readLine = connection.readLine(false);
								if(readLine == null)
									return null;
							}
							else {
								// Cleared so that a flag from an earlier call does not persist.
								clientNeedsUpdate = false;
							}

							//Does the load balancer have data?
							if(readLine.equals("serverData")) {

								//Read server address
								address = connection.readLine(false);

								//Read server port
								port = connection.readLine(false);

								//Is the server connection secured?
								secure = connection.readLine(false);

								//Make sure we have valid data
								if(address != null && port != null && secure != null) {
									// Only "true", in any case, marks the server as secure. Any
									// other text means false.
									retval = new ServerSocketAddress(address.trim(), Integer.parseInt(port.trim()), Boolean.parseBoolean(secure));
								}
							}
						}
					}
				}
			}
		}
		finally
		{

			//Cleanup connection
			connection.close();
		}

		return retval;
	}

}
