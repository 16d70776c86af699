/*
 * Holds one region's id, name, position, parcel name, parcel music URL and simulator version as
 * final fields, and converts them to and from an Android Bundle. getState and the Bundle
 * constructor must use matching keys, or the restored field gets the Bundle default instead.
 */
package com.dorretix.mgc.client;

import android.os.Bundle;

import java.io.Serializable;
import java.util.UUID;

public class RegionInformation implements Serializable {
	private static final long serialVersionUID = -426654270356279701L;
	
	public final UUID id;
	public final String regionName;
	public final int[] position;
	public final String parcelName;
	public final String parcelMusicUrl;
	public final String simulatorVersion;
	
	public RegionInformation(UUID id, String regionName, int[] position, String parcelName, String parcelMusicUrl, String simulatorVersion) {
		this.id = id;
		this.regionName = regionName;
		this.position = position;
		this.parcelName = parcelName;
		this.parcelMusicUrl = parcelMusicUrl;
		this.simulatorVersion = simulatorVersion;
	}
	
	public RegionInformation(Bundle state) {
		// The id travels as its most and least significant halves under idMost and idLeast; a
		// missing key reads back as 0.
		this.id = new UUID(state.getLong("idMost"), state.getLong("idLeast"));
		this.regionName = state.getString("regionName");
		this.position = state.getIntArray("position");
		this.parcelName = state.getString("parcelName");
		this.parcelMusicUrl = state.getString("parcelMusicUrl");
		this.simulatorVersion = state.getString("simulatorVersion");
	}
	
	/**
	 * Null strings or a null position array are stored as null and come back null through the
	 * Bundle constructor.
	 */
	public Bundle getState() {
		Bundle info = new Bundle();
		info.putLong("idMost", id.getMostSignificantBits());
		info.putLong("idLeast", id.getLeastSignificantBits());
		info.putString("regionName", regionName);
		info.putIntArray("position", position);
		info.putString("parcelName", parcelName);
		info.putString("parcelMusicUrl", parcelMusicUrl);
		info.putString("simulatorVersion", simulatorVersion);
		return info;
	}
}
