/*
 * Carries a profile identified by a UUID and name, plus four optional sections, each guarded by a
 * flag: properties, picks, groups and inventory lists. The Parcel holds the UUID, the name and all
 * four flags first, then only the sections whose flag is true, in that fixed order, so reader and
 * writer must agree on both. The set* methods raise a flag, and all of them except setProperties
 * also create empty lists. The add* methods then fill those lists, so each add* method needs its
 * set* method called first, since the lists start as null.
 */
package com.dorretix.mgc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.UUID;

public class SLDOProfileInfo implements Parcelable {

	public UUID uuid = null;
	public String name = null;

	public boolean arePropertiesSet = false;
	public String bornOn = "";
	public String url = "";
	public String info = "";
	public int balance = -1;
	public String firstLifeText = "";
	public boolean online = false;

	public boolean arePicksSet = false;
	/**
	 * Picks, groups, landmarks and calling cards are each kept as parallel lists, where index i of
	 * the UUID list matches index i of the name list (and, for groups, of the title list); writing
	 * loops over the UUID list's size and indexes the others with it.
	 */
	public ArrayList<UUID> picksUuid = null;
	public ArrayList<String> picksName = null;

	public boolean areGroupsSet = false;
	public ArrayList<UUID> groupsUuid = null;
	public ArrayList<String> groupsName = null;
	public ArrayList<String> groupsTitle = null;
	public UUID activeGroup = null;

	public boolean isInventorySet = false;
	public ArrayList<UUID> landmarksUuid = null;
	public ArrayList<String> landmarksName = null;
	public ArrayList<UUID> callingCardsUuid = null;
	public ArrayList<String> callingCardsName = null;

	public SLDOProfileInfo(UUID uuid, String name) {
		this.uuid = uuid;
		this.name = name;
	}

	public SLDOProfileInfo() {
	}

	private SLDOProfileInfo(Parcel parcel) {
		readFromParcel(parcel);
	}

	public void readFromParcel(Parcel parcel) {
		uuid = new UUID(parcel.readLong(), parcel.readLong());
		name = parcel.readString();
		// Any positive byte reads as true; writeToParcel writes only 1 or 0.
		arePropertiesSet = (parcel.readByte() > 0);
		arePicksSet = (parcel.readByte() > 0);
		areGroupsSet = (parcel.readByte() > 0);
		isInventorySet = (parcel.readByte() > 0);

		if (arePropertiesSet) {
			bornOn = parcel.readString();
			url = parcel.readString();
			info = parcel.readString();
			balance = parcel.readInt();
			firstLifeText = parcel.readString();
			online = (parcel.readByte() > 0);
		}

		// Lists are created only when the section is present; otherwise the fields keep their
		// earlier values, which are null on an instance built by CREATOR.
		if (arePicksSet) {
			picksName = new ArrayList<String>();
			picksUuid = new ArrayList<UUID>();

			int amount = parcel.readInt();

			for (int i = 0; i < amount; i++) {
				picksUuid.add(new UUID(parcel.readLong(), parcel.readLong()));
				picksName.add(parcel.readString());
			}
		}

		if (areGroupsSet) {
			groupsName = new ArrayList<String>();
			groupsTitle = new ArrayList<String>();
			groupsUuid = new ArrayList<UUID>();

			int amount = parcel.readInt();

			for (int i = 0; i < amount; i++) {
				groupsUuid.add(new UUID(parcel.readLong(), parcel.readLong()));
				groupsName.add(parcel.readString());
				groupsTitle.add(parcel.readString());
			}

			// The active group UUID comes after the group entries and is read only when the groups
			// section is present.
			activeGroup = new UUID(parcel.readLong(), parcel.readLong());
		}

		if (isInventorySet) {
			callingCardsName = new ArrayList<String>();
			callingCardsUuid = new ArrayList<UUID>();
			landmarksName = new ArrayList<String>();
			landmarksUuid = new ArrayList<UUID>();

			int amount = parcel.readInt();

			for (int i = 0; i < amount; i++) {
				landmarksUuid.add(new UUID(parcel.readLong(), parcel.readLong()));
				landmarksName.add(parcel.readString());
			}

			// Landmarks come first with their own count, then calling cards with theirs, matching
			// the order used when writing.
			amount = parcel.readInt();

			for (int i = 0; i < amount; i++) {
				callingCardsUuid.add(new UUID(parcel.readLong(), parcel
						.readLong()));
				callingCardsName.add(parcel.readString());
			}
		}

	}

	public void writeToParcel(Parcel par, int flags) {
		par.writeLong(uuid.getMostSignificantBits());
		par.writeLong(uuid.getLeastSignificantBits());
		par.writeString(name);
		par.writeByte((byte) ((arePropertiesSet) ? 1 : 0));
		par.writeByte((byte) ((arePicksSet) ? 1 : 0));
		par.writeByte((byte) ((areGroupsSet) ? 1 : 0));
		par.writeByte((byte) ((isInventorySet) ? 1 : 0));

		if (arePropertiesSet) {
			par.writeString(bornOn);
			par.writeString(url);
			par.writeString(info);
			par.writeInt(balance);
			par.writeString(firstLifeText);
			par.writeByte((byte) ((online) ? 1 : 0));
		}

		// For example, after setPicks() and two addPick calls, the flags are 0, 1, 0, 0, followed
		// by the count 2 and then two entries, each of two longs and a string.
		if (arePicksSet) {
			par.writeInt(picksUuid.size());
			for (int i = 0; i < picksUuid.size(); i++) {
				par.writeLong(picksUuid.get(i).getMostSignificantBits());
				par.writeLong(picksUuid.get(i).getLeastSignificantBits());
				par.writeString(picksName.get(i));
			}
		}

		if (areGroupsSet) {
			par.writeInt(groupsUuid.size());
			for (int i = 0; i < groupsUuid.size(); i++) {
				par.writeLong(groupsUuid.get(i).getMostSignificantBits());
				par.writeLong(groupsUuid.get(i).getLeastSignificantBits());
				par.writeString(groupsName.get(i));
				par.writeString(groupsTitle.get(i));
			}
			// activeGroup must be set whenever areGroupsSet is true, because it is written here
			// without a null check.
			par.writeLong(activeGroup.getMostSignificantBits());
			par.writeLong(activeGroup.getLeastSignificantBits());
		}

		if (isInventorySet) {
			par.writeInt(landmarksUuid.size());
			for (int i = 0; i < landmarksUuid.size(); i++) {
				par.writeLong(landmarksUuid.get(i).getMostSignificantBits());
				par.writeLong(landmarksUuid.get(i).getLeastSignificantBits());
				par.writeString(landmarksName.get(i));
			}
			
			par.writeInt(callingCardsUuid.size());
			for (int i = 0; i < callingCardsUuid.size(); i++) {
				par.writeLong(callingCardsUuid.get(i).getMostSignificantBits());
				par.writeLong(callingCardsUuid.get(i).getLeastSignificantBits());
				par.writeString(callingCardsName.get(i));
			}
		}
	}

	public static final Parcelable.Creator<SLDOProfileInfo> CREATOR = new Parcelable.Creator<SLDOProfileInfo>() {
		public SLDOProfileInfo createFromParcel(Parcel par) {
			return new SLDOProfileInfo(par);
		}

		public SLDOProfileInfo[] newArray(int size) {
			return new SLDOProfileInfo[size];
		}
	};

	public void addPick(UUID pickUuid, String pickName) {
		picksUuid.add(pickUuid);
		picksName.add(pickName);
	}

	public void addGroup(UUID grpUuid, String grpName, String grpTitle) {
		groupsUuid.add(grpUuid);
		groupsName.add(grpName);
		groupsTitle.add(grpTitle);
	}
	
	public void addLandmark(UUID lmUuid, String lmName) {
		landmarksUuid.add(lmUuid);
		landmarksName.add(lmName);
	}
	
	public void addCallingCard(UUID ccUuid, String ccName) {
		callingCardsUuid.add(ccUuid);
		callingCardsName.add(ccName);
	}
	
	/**
	 * Only raises the flag; the property fields keep whatever they hold, by default empty strings,
	 * -1 and false.
	 */
	public void setProperties() {
		arePropertiesSet = true;
	}

	/**
	 * Replaces any existing group lists with empty ones, so entries added before a second call are
	 * dropped.
	 */
	public void setGroups() {
		areGroupsSet = true;
		
		groupsName = new ArrayList<String>();
		groupsTitle = new ArrayList<String>();
		groupsUuid = new ArrayList<UUID>();
	}

	public void setPicks() {
		arePicksSet = true;
		
		picksName = new ArrayList<String>();
		picksUuid = new ArrayList<UUID>();
	}

	public void setInventory() {
		isInventorySet = true;
		  
		callingCardsName = new ArrayList<String>();
		callingCardsUuid = new ArrayList<UUID>();
		landmarksName = new ArrayList<String>();
		landmarksUuid = new ArrayList<UUID>();
	}

	public int describeContents() {
		return 0;
	}

}
