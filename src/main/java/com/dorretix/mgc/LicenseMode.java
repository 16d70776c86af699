/*
 * Holds plain data for one license option (id, name, price, and a duration split into days, months
 * and years) passed between Android components as a Parcel. The copy constructor and the Parcel
 * constructor both start from zeros and an empty name before filling in values.
 */
package com.dorretix.mgc;

import android.os.Parcel;
import android.os.Parcelable;

public class LicenseMode implements Parcelable {

	public int id;
	public String name;
	public int durationDays;
	public int durationMonths;
	public int durationYears;
	public int price;

	private LicenseMode(Parcel in) {
		id = 0;
		name = "";
		durationDays = 0;
		durationMonths = 0;
		durationYears = 0;
		price = 0;
		readFromParcel(in);
	}

	/**
	 * Price comes before the durations here, while the Parcel order writes it last.
	 */
	public LicenseMode(int id, String name, int price, int days, int months, int years) {
		this.id = id;
		this.name = name;
		this.durationDays = days;
		this.durationMonths = months;
		this.durationYears = years;
		this.price = price;
	}

	/**
	 * A null source yields id 0, an empty name, zero durations and zero price.
	 */
	public LicenseMode(LicenseMode mode) {
		id = 0;
		name = "";
		durationDays = 0;
		durationMonths = 0;
		durationYears = 0;
		price = 0;
		if (mode != null) {
			id = mode.id;
			name = mode.name;
			durationDays = mode.durationDays;
			durationMonths = mode.durationMonths;
			durationYears = mode.durationYears;
			price = mode.price;
		}
	}

	public static final Parcelable.Creator<LicenseMode> CREATOR = new Parcelable.Creator<LicenseMode>() {
		public LicenseMode createFromParcel(Parcel in) {
			return new LicenseMode(in);
		}
		public LicenseMode[] newArray(int size) {
			return new LicenseMode[size];
		}
	};
	
	/**
	 * Must mirror the order in writeToParcel: id, name, days, months, years, price.
	 */
	private void readFromParcel(Parcel in) {
		id = in.readInt();
		name = in.readString();
		durationDays = in.readInt();
		durationMonths = in.readInt();
		durationYears = in.readInt();
		price = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeInt(durationDays);
		dest.writeInt(durationMonths);
		dest.writeInt(durationYears);
		dest.writeInt(price);
	}

}
