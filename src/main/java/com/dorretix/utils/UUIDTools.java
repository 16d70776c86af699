/*
 * Holds the UUID with both halves zero and compares a UUID against it.
 */
package com.dorretix.utils;

import java.util.UUID;

public class UUIDTools {
	
	public static UUID UUID_ZERO = new UUID(0, 0);
	
	
	public static boolean isZero(final UUID uuid) {
		
		return uuid.equals(UUID_ZERO);
		
	}
	

}
