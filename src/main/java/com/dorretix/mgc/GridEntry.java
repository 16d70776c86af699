package com.dorretix.mgc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A grid the client logs into: its display name and its login URI. A null URI is kept as "".
 */
public class GridEntry implements Parcelable {

	private String name;
	private String uri;

	public GridEntry(String name, String uri) {
		this.name = name;
		this.uri = (uri == null) ? "" : uri;
	}

	private GridEntry(Parcel in) {
		this(in.readString(), in.readString());
	}

	public String getName() {
		return name;
	}

	public String getUri() {
		return uri;
	}

	public static final Parcelable.Creator<GridEntry> CREATOR = new Parcelable.Creator<GridEntry>() {
		public GridEntry createFromParcel(Parcel in) {
			return new GridEntry(in);
		}
		public GridEntry[] newArray(int size) {
			return new GridEntry[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(uri);
	}

}
