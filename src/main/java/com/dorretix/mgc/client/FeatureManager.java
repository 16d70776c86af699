/*
 * Turns an edition string into a fixed set of feature flags and avatar-list polling intervals,
 * decided once in the constructor and read through final public fields.
 */
package com.dorretix.mgc.client;

// This class holds the current feature set (either Standard or Extended)
// as one flag or value per feature
public class FeatureManager {
	
	public final boolean paymentsEnabled;
	public final boolean copyNotecardContentEnabled;
	public final boolean inventoryManipulationEnabled;
	public final boolean inventoryTransferEnabled;
	public final boolean changeActiveGroupEnabled;
	public final boolean inviteToGroupEnabled;
	public final boolean leaveGroupEnabled;
	public final boolean opensimSupportEnabled;
	public final int avatarlistRequestIntervalForeground;	// in milliseconds
	public final int avatarlistRequestIntervalBackground;	// in milliseconds

	/**
	 * Only "std", compared ignoring case, selects the standard set; any other string, including an
	 * empty one, enables every feature. A null string throws NullPointerException from
	 * equalsIgnoreCase.
	 */
	public FeatureManager(final String editionModeString) {
		if (editionModeString.equalsIgnoreCase("std")) {
			paymentsEnabled = false;
			copyNotecardContentEnabled = false;
			inventoryManipulationEnabled = false;
			inventoryTransferEnabled = false;
			changeActiveGroupEnabled = false;
			inviteToGroupEnabled = false;
			leaveGroupEnabled = false;
			opensimSupportEnabled = false;
			// The standard edition polls half as often as the other branch: 10 and 30 seconds
			// against 5 and 15.
			avatarlistRequestIntervalForeground = 10000;
			avatarlistRequestIntervalBackground = 30000;
		}
		else {
			paymentsEnabled = true;
			copyNotecardContentEnabled = true;
			inventoryManipulationEnabled = true;
			inventoryTransferEnabled = true;
			changeActiveGroupEnabled = true;
			inviteToGroupEnabled = true;
			leaveGroupEnabled = true;
			opensimSupportEnabled = true;
			avatarlistRequestIntervalForeground = 5000;
			avatarlistRequestIntervalBackground = 15000;
		}
	}
}
