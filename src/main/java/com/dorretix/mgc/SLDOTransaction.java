/*
 * Carries a UUID with a name, a transaction UUID, an int amount, a message, a boolean result and a
 * timestamp through an Android Parcel. readFromParcel mirrors the field order of writeToParcel.
 */
package com.dorretix.mgc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

public class SLDOTransaction implements Parcelable {

	public UUID uuid = null;
	public String name = null;
	public UUID transactionUuid = null;
	public int amount = 0;
	public String message = null;
	public boolean result = false;
	public long timestamp = -1;
	

	public SLDOTransaction() {
	}

	private SLDOTransaction(Parcel parcel) {
		readFromParcel(parcel);
	}

	public void readFromParcel(Parcel parcel) {
		this.uuid = new UUID(parcel.readLong(), parcel.readLong());
		this.name = parcel.readString();
		this.transactionUuid = new UUID(parcel.readLong(), parcel.readLong());
		this.amount = parcel.readInt();
		this.message = parcel.readString();
		// Any positive byte reads as true; the writer emits only 1 or 0.
		this.result = (parcel.readByte() > 0);
		this.timestamp = parcel.readLong();
	}

	public void writeToParcel(Parcel par, int flags) {
		if (uuid == null)
			uuid = new UUID(0L, 0L);
		if (transactionUuid == null)
			transactionUuid = new UUID(0L, 0L);
		// A timestamp of -1 is replaced with the current time in milliseconds on the first write.
		// The field keeps that value, so writing the same object twice sends the same time.
		if (timestamp == -1)
			timestamp = System.currentTimeMillis();

		par.writeLong(uuid.getMostSignificantBits());
		par.writeLong(uuid.getLeastSignificantBits());
		par.writeString(name);
		par.writeLong(transactionUuid.getMostSignificantBits());
		par.writeLong(transactionUuid.getLeastSignificantBits());
		par.writeInt(amount);
		par.writeString(message);
		par.writeByte((byte) (result ? 1 : 0));
		par.writeLong(timestamp);

	}

	public static final Parcelable.Creator<SLDOTransaction> CREATOR = new Parcelable.Creator<SLDOTransaction>() {
		public SLDOTransaction createFromParcel(Parcel par) {
			return new SLDOTransaction(par);
		}

		public SLDOTransaction[] newArray(int size) {
			return new SLDOTransaction[size];
		}
	};

	public int describeContents() {
		return 0;
	}

}
