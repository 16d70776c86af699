/*
 * Wraps an IOCommand and an optional payload of any type so both can cross a Parcel together.
 */
package com.dorretix.mgc;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorretix.mgc.IO.IOCommand;

public class SLDO implements Parcelable {

	public IOCommand command = null;
	public Object payload = null;
	
	private SLDO(Parcel in) {
		readFromParcel(in);
	}
	
	public SLDO(IOCommand c) {
		command = c;
		payload = null;
	}
	
	public SLDO(IOCommand c, Object p) {
		command = c;
		payload = p;
	}
	
	public static final Parcelable.Creator<SLDO> CREATOR = new Parcelable.Creator<SLDO>() {
		public SLDO createFromParcel(Parcel in) {
			return new SLDO(in);
		}
		public SLDO[] newArray(int size) {
			return new SLDO[size];
		}
	};
	
	/**
	 * The command travels as its ordinal, so both sides need the same IOCommand order. The payload
	 * is rebuilt with this class's class loader, so it must be a type Parcel.writeValue and
	 * readValue handle.
	 */
	public void readFromParcel(Parcel in) {
		command = IOCommand.values()[in.readInt()];
		payload = in.readValue(this.getClass().getClassLoader());
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(command.ordinal());
		dest.writeValue(payload);
	}
}
