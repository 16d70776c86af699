/*
 * Pairs a region UUID with a byte array and round-trips both through an Android Bundle, so the
 * object can be rebuilt from saved state with the same keys getState writes.
 */
package com.dorretix.mgc.client;

import android.os.Bundle;

import java.io.Serializable;
import java.util.UUID;

public class RegionImage implements Serializable {
	private static final long serialVersionUID = -5212040628183694180L;
	
	public final UUID regionId;
	public final byte[] data;
	
	public RegionImage(UUID regionId, byte[] data) {
		this.regionId = regionId;
		this.data = data;
	}
	
	public RegionImage(Bundle state) {
		// A Bundle has no UUID type, so the id is rebuilt from its two 64-bit halves.
		this.regionId = new UUID(state.getLong("regionUuidMost"), state.getLong("regionUuidLeast"));
		this.data = state.getByteArray("data");
	}
	
	public Bundle getState() {
		Bundle info = new Bundle();
		info.putLong("regionUuidMost", regionId.getMostSignificantBits());
		info.putLong("regionUuidLeast", regionId.getLeastSignificantBits());
		info.putByteArray("data", data);
		return info;
	}
}
