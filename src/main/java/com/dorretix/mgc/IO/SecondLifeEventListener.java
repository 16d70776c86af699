/*
 * Callbacks a connection invokes: parsed data, logout with its reason, and received ping or
 * keepalive lines.
 */
package com.dorretix.mgc.IO;

import com.dorretix.mgc.SLDO;

import java.util.EventListener;

public interface SecondLifeEventListener extends EventListener {
	public void onData(SLDO sldo);
	public void onLogout(int logoutReason);
	public void onPing();
	public void onKeepAlive();
}
