/*
 * Plain holder pairing a host address and port with an alreadyLoggedIn flag that is false unless
 * the three-argument constructor sets it.
 */
package com.dorretix.mgc.IO;

public class ServerSocketAddress {
	public String address;
	public int port;
	public boolean alreadyLoggedIn = false;

	public ServerSocketAddress(String address, int port) {
		this.address = address;
		this.port = port;
	}

	public ServerSocketAddress(String address, int port, boolean alreadyLoggedIn) {
		this.address = address;
		this.port = port;
		this.alreadyLoggedIn = alreadyLoggedIn;
	}
}
