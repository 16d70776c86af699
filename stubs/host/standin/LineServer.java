/*
 * Common part of the line-based TLS stand-ins (LoadBalancer, ProxyServer) for the product's own back
 * end, which is not rebuilt: a TLS 1.2 server socket and one daemon thread per connection that reads
 * and writes UTF-8 lines. What is answered is up to the subclass, computed from what it is sent and
 * from the data files in stubs/data/.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLServerSocket;

abstract class LineServer {

	private static final int READ_TIMEOUT = 60000;

	private final String address;
	private final int port;
	private SSLServerSocket serverSocket;
	private ExecutorService pool;
	private Future<?> acceptor;

	LineServer(String address, int port) {
		this.address = address;
		this.port = port;
	}

	/** Answers one connection; the socket is closed afterwards. */
	abstract void serve(BufferedReader in, Writer out) throws IOException;

	public synchronized void start() throws IOException {
		if (serverSocket != null) {
			return;
		}
		SSLServerSocket socket = (SSLServerSocket) StandIns.sslContext().getServerSocketFactory().createServerSocket();
		socket.setReuseAddress(true);
		socket.setEnabledProtocols(new String[]{"TLSv1.2"});
		// a socket closed by stop() is released only once its accept call has returned: retry briefly
		for (int tries = 0;; tries++) {
			try {
				socket.bind(new InetSocketAddress(InetAddress.getByName(address), port));
				break;
			} catch (java.net.BindException e) {
				if (tries >= 50) {
					throw e;
				}
				try {
					Thread.sleep(20);
				} catch (InterruptedException ie) {
					throw e;
				}
			}
		}
		serverSocket = socket;
		pool = StandIns.daemonPool(getClass().getSimpleName() + "-" + port);
		acceptor = pool.submit(this::acceptLoop);
	}

	public synchronized void stop() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				// the socket is released only when the blocked accept returns
				acceptor.get(5, TimeUnit.SECONDS);
			} catch (Exception e) {
				e.printStackTrace();
			}
			pool.shutdown();
			serverSocket = null;
		}
	}

	private void acceptLoop() {
		SSLServerSocket socket = serverSocket;
		while (!socket.isClosed()) {
			try {
				final Socket client = socket.accept();
				pool.execute(() -> handle(client));
			} catch (IOException e) {
				if (!socket.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	private void handle(Socket client) {
		try (Socket s = client) {
			s.setSoTimeout(READ_TIMEOUT);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			serve(in, out);
			out.flush();
		} catch (IOException e) {
			// the client went away or timed out: nothing to answer
		}
	}

	static void writeLine(Writer out, String line) throws IOException {
		out.write(line + "\n");
		out.flush();
	}
}
