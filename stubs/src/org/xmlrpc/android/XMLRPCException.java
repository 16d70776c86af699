/*
 * Small stand-in for android-xmlrpc's XMLRPCException, which no registry serves. Written from this
 * app's callers (SecondLifeConnection) with only what they use: an Exception whose cause, when
 * set, is the transport or parse failure (SocketTimeoutException, UnknownHostException, ...). A
 * fault sent by the server has no cause; its message is the fault string.
 */
package org.xmlrpc.android;

public class XMLRPCException extends Exception {

	private static final long serialVersionUID = 1L;

	public XMLRPCException(String message) {
		super(message);
	}

	public XMLRPCException(Throwable cause) {
		super(cause);
	}
}
