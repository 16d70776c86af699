/*
 * Keeps one TCP connection to a server and exchanges newline-terminated text lines, with an
 * optional switch to TLS over the same socket. connect opens the plain socket and wraps its
 * streams in 40960-character buffered readers and writers. startEncryption needs a prior
 * successful connect; it layers an SSLSocket over the socket and replaces those streams. The
 * timeout is kept in a field and applied to whichever sockets exist, and close clears every field
 * so connect can run again.
 */
package com.dorretix.utils;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

public class SocketConnection {
	
	private static final String LTAG = "SocketConnection";
	
	private static final int BUFFERED_READER_BUFFER_SIZE = 1024 * 40;
	
	public static final int TIMEOUT_DISABLED = 0;
	/**
	 * 30000 ms, used as both the connect timeout and the read timeout.
	 */
	public static final int TIMEOUT_DEFAULT = 1000 * 30;

	private int timeout = TIMEOUT_DEFAULT;
	
	private String server = "";
	private int port = 0;
	private X509Certificate[] trustedRoots = null;
	
	private volatile Socket socket = null;
	private volatile SSLSocket sslSocket = null;

	private volatile BufferedReader input = null;
	private volatile BufferedWriter output = null;
	
	
	
	
	public SocketConnection(String server, int port) {
		
		this.server = server;
		this.port = port;

		// The trust list is read only on API 23 and below, where startEncryption builds its own
		// trust manager from it.
		this.trustedRoots = new X509Certificate[0];
		
	}
	
	
	
	
	public SocketConnection(String server, int port, X509Certificate[] trustedRoots) {
		
		this(server, port);
		
		this.trustedRoots = trustedRoots;
		
	}
	
	
	
	
	synchronized public boolean connect() {
		
		try {
			
			this.socket = new Socket();
			
			// Sets the stored value as the read timeout before connecting; the socket field must
			// already be assigned for setTimeout to apply it.
			this.setTimeout(this.timeout);

			this.socket.setKeepAlive(true);
			this.socket.setTcpNoDelay(true);

			this.socket.connect(new InetSocketAddress(this.server, this.port), this.timeout);

			input = new BufferedReader(new InputStreamReader(this.socket.getInputStream()), BUFFERED_READER_BUFFER_SIZE);
			output = new BufferedWriter(new OutputStreamWriter(this.socket.getOutputStream()), BUFFERED_READER_BUFFER_SIZE);
		

			return true;
			
		} catch(Exception e) {

			e.printStackTrace();
		
			this.socket = null;
			
			input = null;
			output = null;
		
			return false;
			
		}

	}
	
	
	
	
	/**
	 * Starts encryption on the uppermost socket layer ...
	 * 
	 * @return true on success
	 */
	synchronized public boolean startEncryption() {
		
		try {
		
	        SSLContext sslContext = SSLContext.getInstance("TLS");
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
			 	final TrustManager[] trustManager = new TrustManager[] { new OwnTrustManager(trustedRoots) };
			 	sslContext.init(null, trustManager, null);
			} else
				sslContext.init(null, null, null);

	        // With autoClose true, closing the SSLSocket also closes the plain socket under it.
	        sslSocket = (SSLSocket)sslContext.getSocketFactory().createSocket(this.socket, server, port, true);
			sslSocket.setEnabledProtocols(new String[]{"TLSv1.2"});
			// The certificate must also name the server: the handshake checks it from API 24 on,
			// the platform's hostname verifier on older versions.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
				SSLParameters sslParameters = sslSocket.getSSLParameters();
				sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
				sslSocket.setSSLParameters(sslParameters);
			} else if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(server, sslSocket.getSession())) {
				throw new SSLPeerUnverifiedException(server);
			}
	        sslSocket.setKeepAlive(true);
	        
			// From here on, readLine and writeLine go through TLS. The plain streams are replaced
			// but not closed, because closing them would close the shared socket.
			input = new BufferedReader(new InputStreamReader(this.sslSocket.getInputStream()), BUFFERED_READER_BUFFER_SIZE);
			output = new BufferedWriter(new OutputStreamWriter(this.sslSocket.getOutputStream()), BUFFERED_READER_BUFFER_SIZE);
		
	        return true;
	        
		} catch(Exception e) {

			e.printStackTrace();
			
			return false;
			
		}
		
	}
	
	
	
	
	/**
	 * 
	 * Set the timeout on the plain socket and, if present, on the SSL socket
	 * 
	 * @param timeout
	 * @return true if the timeout could be applied to an open socket
	 */
	synchronized public boolean setTimeout(final int timeout) {
		
		this.timeout = timeout;
		
		if (this.socket == null)
			return false;
		
		try {

			this.socket.setSoTimeout(this.timeout);
			this.socket.setSoLinger(false, 0);
			
			if (this.sslSocket != null) {
			
				this.sslSocket.setSoTimeout(this.timeout);
				this.sslSocket.setSoLinger(false, 0);
				
			}
			
			return true;
			
		} catch(Exception e) {
			
			e.printStackTrace();
			
		}
		
		return false;
	
	}
	
	
	
	
	synchronized public int getTimeout() {
		
		return this.timeout;
		
	}
	
	
	
	
	/**
	 * Flushes after every write so each line leaves the buffer at once. Before connect, output is
	 * null and the resulting exception is caught by writeLine.
	 */
	private void write(final String text) throws IOException {

		output.write(text);
		output.flush();
		
	}
	
	
	
	
	public boolean writeLine(final String text) {

		try {

			this.write(text + "\n");
			
			return true;

		} catch(Exception e) {

			e.printStackTrace();

		}

		return false;
		
	}
	

	
	
	/**
	 * Each step has its own try, so a null or failing member does not stop the rest. The fields
	 * are reset afterwards, so isConnected returns false.
	 */
	synchronized public void close() {

		try {

			input.close();

		} catch(Exception e) {
		}

		try {

			output.close();

		} catch(Exception e) {
		}

		try {

			this.sslSocket.close();

		} catch(Exception e) {
		}

		try {

			this.socket.close();

		} catch(Exception e) {
		}

		input = null;
		output = null;

		this.sslSocket = null;
		this.socket = null;

	}
	
	
	
	
	/**
	 * Returns the next line without its terminator, or null at end of stream, on error, or when
	 * not connected. On a read timeout it returns null if reRead is false; otherwise it loops and
	 * reads again until a line, end of stream or another error.
	 */
	public String readLine(final boolean reRead) {

		while (true) {

			try {

                String line = null;
				
				if (this.isConnected())
                    line = input.readLine();
				
				return line;
				
			} catch(SocketTimeoutException ste) {

				Log.d(LTAG, "readLine(): SocketTimeoutException");
				
				if (!reRead)
					break;
				
			} catch(Exception e) {

				e.printStackTrace();
				
				break;
				
			}

        }

		return null;
		
	}
	

	
	
	synchronized public boolean isConnected() {
	
		if (this.socket == null)
			return false;

		if (this.socket.isClosed() || this.socket.isInputShutdown() || this.socket.isOutputShutdown())
			return false;

		// Once TLS is set up, the result comes from the SSLSocket while both sockets are still
		// open; otherwise it falls back to the plain socket's connected flag.
		if (this.sslSocket != null && this.socket.isConnected() && !this.sslSocket.isClosed() && !this.sslSocket.isInputShutdown() && !this.sslSocket.isOutputShutdown())
			return this.sslSocket.isConnected();

		return this.socket.isConnected();
		
	}


}
