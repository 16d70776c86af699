package com.dorretix.mgc.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.dorretix.mgc.GridEntry;
import com.dorretix.mgc.LicenseMode;
import com.dorretix.mgc.SLDO;

/**
 * The interface ConnectionService offers its clients. The service runs in the app's own process,
 * so a bound client gets the service's binder object itself.
 */
public interface IConnectionService extends IInterface {

	void login(String firstname, String lastname, String password, LicenseMode mode,
			GridEntry grid, String location, boolean tosAccepted) throws RemoteException;
	void logout() throws RemoteException;
	void sendDataObject(SLDO data) throws RemoteException;
	int getServiceStatus() throws RemoteException;
	int getLoginStatus() throws RemoteException;
	String getLoginMessage() throws RemoteException;
	String getLoginDialogMessage() throws RemoteException;
	String getLoginName() throws RemoteException;
	long getMyUuidMostSignificantBits() throws RemoteException;
	long getMyUuidLeastSignificantBits() throws RemoteException;
	void clearCallback() throws RemoteException;
	void setCallback(IConnectionServiceCallback callbackInterface) throws RemoteException;
	void reloadPreferences() throws RemoteException;
	void resetNotification() throws RemoteException;
	String getEula() throws RemoteException;
	LicenseMode[] getLicenseCharges() throws RemoteException;
	long getLicenseExpiration() throws RemoteException;
	String getLicenseVersion() throws RemoteException;
	int getReconnectStatus() throws RemoteException;
	GridEntry getCurrentGrid() throws RemoteException;
	boolean isClientOutdated() throws RemoteException;
	boolean isCurrentGridSecondLifeGrid() throws RemoteException;
	boolean isSecondLifeGrid(String gridUri) throws RemoteException;
	boolean isCurrentGridSecondLifeMainGrid() throws RemoteException;
	boolean isSecondLifeMainGrid(String gridUri) throws RemoteException;
	boolean isLicenseCodeAvailable() throws RemoteException;
	Bundle getStoredBundle() throws RemoteException;
	void storeBundle(Bundle b) throws RemoteException;

	public static abstract class Stub extends Binder implements IConnectionService {
		private static final String DESCRIPTOR = "com.dorretix.mgc.service.IConnectionService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IConnectionService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			return (IConnectionService) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
