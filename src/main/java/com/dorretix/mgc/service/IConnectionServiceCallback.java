package com.dorretix.mgc.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.dorretix.mgc.SLDO;

/**
 * The callback an activity hands to ConnectionService. Both run in the app's own process, so the
 * service gets the activity's binder object itself.
 */
public interface IConnectionServiceCallback extends IInterface {

	void handleLogin(int status) throws RemoteException;
	void handleReconnect(int status, int attempt) throws RemoteException;
	void handleConnect(int status) throws RemoteException;
	void handleLogout() throws RemoteException;
	boolean handleDataObject(SLDO sldo) throws RemoteException;

	public static abstract class Stub extends Binder implements IConnectionServiceCallback {
		private static final String DESCRIPTOR = "com.dorretix.mgc.service.IConnectionServiceCallback";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IConnectionServiceCallback asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			return (IConnectionServiceCallback) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
