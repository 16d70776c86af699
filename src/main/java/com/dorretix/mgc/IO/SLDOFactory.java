/*
 * Converts between the text messages exchanged with the Second Life side and SLDO objects holding
 * an IOCommand and a typed payload. Incoming text goes through parseInput. It Base64/UTF-8 decodes
 * a '$'-prefixed string, unescapes newlines and splits on "<m>". It then maps the first field to
 * an IOCommand by ordinal and hands all fields to constructDataObject, which builds the
 * per-command payload. Outgoing SLDOs go through getOutput, where constructOutput joins the
 * ordinal and the command's fields with "<m>" before newlines are escaped. Nested lists use "<s>"
 * between entries and "<,>" between an entry's fields, and the class keeps no state.
 */
package com.dorretix.mgc.IO;

import com.dorretix.mgc.AvatarInfo;
import com.dorretix.mgc.InventoryFolderEntry;
import com.dorretix.mgc.SLDO;
import com.dorretix.mgc.SLDOBasic;
import com.dorretix.mgc.SLDOImage;
import com.dorretix.mgc.SLDOInventoryContent;
import com.dorretix.mgc.SLDOInventoryItem;
import com.dorretix.mgc.SLDOInventoryProperties;
import com.dorretix.mgc.SLDOList;
import com.dorretix.mgc.SLDOProfileInfo;
import com.dorretix.mgc.SLDORegionInfo;
import com.dorretix.mgc.SLDOTeleport;
import com.dorretix.mgc.SLDOTransaction;
import com.dorretix.utils.Base64;
import com.dorretix.utils.UUIDTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Each command's field layout lives in the two switch statements. A layout change for a command
 * that travels both ways means editing the matching cases in both constructDataObject and
 * constructOutput.
 */
public class SLDOFactory
{
	/**
	 * Private so the class is never instantiated; every entry point is static.
	 */
	private SLDOFactory()
	{
	}
	
	/**
	 * parses a String from Second Life and converts it into a SLDO.<br>
	 * The String will be checked for the '$' start character.<br>
	 * If this character exists the String will be decoded from Base64 and
	 * decoded to UTF-8.
	 * 
	 * @param input
	 * @return new SLDO object or null on failure
	 */
	public static SLDO parseInput(String input)
	{
		// The first character is read before any try, so the input must be non-empty. A '$' prefix
		// marks a Base64 body, which is decoded from the second character on and read as UTF-8
		// text before the normal parsing below.
		if (input.charAt(0) == '$')
		{
			try
			{
				byte[] utf8 = Base64.decode(input.substring(1));
				input = new String(utf8, "UTF-8");
			}
			catch (IOException e)
			{
				// A Base64 or charset failure shows up only as a stack trace and a null result, so
				// callers must treat null as a dropped message.
				e.printStackTrace();
				return null;
			}
		}
		
		// Unescaping comes after Base64 decoding because the escapes are part of the decoded text.
		// It also comes before splitting, so the restored newlines stay inside their fields.
		input = IOTools.unescapeNewLines(input);
		
		// After the split, data[0] is the command ordinal and data[1] onward are payload fields;
		// e.g. "N<m>abc<m>42" yields ["N","abc","42"]. String.split drops trailing empty fields,
		// which is why several cases check data.length before reading an optional last field.
		String[] split = input.split("<m>");
		// The ordinal is resolved by position in IOCommand.values(), so reordering or inserting
		// enum constants changes which command every number means on both ends. These lines sit
		// outside the try, so a non-numeric or out-of-range ordinal throws to the caller instead
		// of returning null.
		int ordinal = Integer.parseInt(split[0]);
		IOCommand command = IOCommand.values()[ordinal];
		
		try
		{
			// Any exception while building the payload (bad UUID, bad number, too few fields) is
			// caught below and turned into null, so a malformed message never yields a half-filled
			// SLDO. A command without a parse case reaches the SLDO constructor with a null
			// payload.
			Object payload = constructDataObject(command, split);
			return new SLDO(command, payload);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Builds the payload for one incoming command from the split fields; data[0] is never read
	 * here. UUID.fromString and the numeric parsers throw IllegalArgumentException subclasses on
	 * bad text, and missing fields throw ArrayIndexOutOfBoundsException; parseInput catches both.
	 */
	private static Object constructDataObject(IOCommand command, String[] data) throws IllegalArgumentException
	{
		switch (command)
		{
			case LOGOUT:
			{
				// LOGOUT carries a single integer, returned boxed rather than wrapped in a data
				// class.
				return Integer.valueOf(data[1]);
			}
			case CHAT_MESSAGE:
			{
				SLDOBasic dataObject = new SLDOBasic();
				// Chat puts the name before the uuid, the reverse of the friend and inventory
				// cases below.
				dataObject.name = IOTools.decodeString(data[1]);
				dataObject.uuid = UUID.fromString(data[2]);
				dataObject.chatType = Integer.valueOf(data[3]);
				dataObject.timestamp = Long.parseLong(data[4]);
				dataObject.message = IOTools.decodeString(data[5]);
				
				return dataObject;
			}
			case INSTANT_MESSAGE:
			{
				SLDOBasic dataObject = new SLDOBasic();
				dataObject.name = IOTools.decodeString(data[1]);
				dataObject.uuid = UUID.fromString(data[2]);
				dataObject.groupUuid = UUID.fromString(data[3]);
				dataObject.message = IOTools.decodeString(data[4]);
				// The timestamp is optional. An empty trailing timestamp is dropped by split,
				// leaving five fields, so both the absent and the empty case end up at 0.
				if (data.length == 6 && data[5].length() > 0)
				{
					dataObject.timestamp = Long.parseLong(data[5]);
				}
				else
				{
					dataObject.timestamp = 0L;
				}
				
				return dataObject;
			}
			case GROUP_MESSAGE:
			{
				SLDOBasic dataObject = new SLDOBasic();
				dataObject.name = IOTools.decodeString(data[1]);
				dataObject.uuid = UUID.fromString(data[2]);
				dataObject.groupUuid = UUID.fromString(data[3]);
				dataObject.groupName = IOTools.decodeString(data[4]);
				dataObject.message = IOTools.decodeString(data[5]);
				// Same optional-timestamp rule with one more field: only seven fields with a
				// non-empty last one give a timestamp, anything else gives 0.
				if (data.length == 7 && data[6].length() > 0)
				{
					dataObject.timestamp = Long.parseLong(data[6]);
				}
				else
				{
					dataObject.timestamp = 0L;
				}
				
				return dataObject;
			}
				
			// FRIEND_ONLINESTATUS and FRIENDSHIP_OFFER_RESPONSE share the layout uuid, name, flag.
			case FRIEND_ONLINESTATUS:
			{
				SLDOBasic dataObject = new SLDOBasic();
				dataObject.uuid = UUID.fromString(data[1]);
				dataObject.name = IOTools.decodeString(data[2]);
				// Boolean.parseBoolean never throws; any text other than a case-insensitive "true"
				// gives false.
				dataObject.result = Boolean.parseBoolean(data[3]);
				
				return dataObject;
			}
			
			case FRIENDSHIP_OFFER_RESPONSE:
			{
				SLDOBasic dataObject = new SLDOBasic();
				dataObject.uuid = UUID.fromString(data[1]);
				dataObject.name = IOTools.decodeString(data[2]);
				dataObject.result = Boolean.parseBoolean(data[3]);
				
				return dataObject;
			}
			
			case FRIENDSHIP_OFFER:
			{
				SLDOBasic dataObject = new SLDOBasic();
				dataObject.uuid = UUID.fromString(data[1]);
				dataObject.name = IOTools.decodeString(data[2]);
				dataObject.groupUuid = UUID.fromString(data[3]);
				// The offer text is optional; without a fifth field, or with an empty one, message
				// is set to "" rather than left unset.
				if (data.length == 5 && data[4].length() > 0)
				{
					dataObject.message = IOTools.decodeString(data[4]);
				}
				else
				{
					dataObject.message = "";
				}
				
				return dataObject;
			}
			
			case FRIENDSHIP_TERMINATE:
			{
				SLDOBasic dataObject = new SLDOBasic();
				dataObject.uuid = UUID.fromString(data[1]);
				// The name is optional; with only the uuid field, name keeps the SLDOBasic
				// default.
				if (data.length > 2)
				{
					dataObject.name = IOTools.decodeString(data[2]);
				}
				
				return dataObject;
			}
			
			case FRIENDLIST:
			{
				// Each field after the command is one friend, encoded as uuid<s>name<s>online, so
				// the array has one slot per field; e.g. three friend fields give data.length 4
				// and an array of 3.
				AvatarInfo[] infos = new AvatarInfo[data.length - 1];
				for (int i = 1; i < data.length; i++)
				{
					String subSplit[] = data[i].split("<s>");
					AvatarInfo item = new AvatarInfo(
						UUID.fromString(subSplit[0]),
						IOTools.decodeString(subSplit[1]));
					item.isOnline = Boolean.parseBoolean(subSplit[2]);
					
					infos[i - 1] = item;
				}

				SLDOList dataObject = new SLDOList();
				dataObject.data = infos;
				return dataObject;
			}
		
			case BLOCKLIST:
			{
				// Same entry layout as FRIENDLIST without the online flag; a third sub-field, if
				// sent, is ignored.
				AvatarInfo[] infos = new AvatarInfo[data.length - 1];
				for (int i = 1; i < data.length; i++)
				{
					String subSplit[] = data[i].split("<s>");
					AvatarInfo item = new AvatarInfo(
						UUID.fromString(subSplit[0]),
						IOTools.decodeString(subSplit[1]));
					
					infos[i - 1] = item;
				}
				
				SLDOList dataObject = new SLDOList();
				dataObject.data = infos;
				return dataObject;
			}
		
			case GROUPLIST:
			{
				SLDOList dataObject = new SLDOList();
				dataObject.uuid = UUID.fromString(data[1]);

				// Members are read only when exactly three fields arrive, with the whole member
				// list in data[2]; with just the uuid, data is left unset.
				if (data.length == 3)
				{
					String subSplit[] = data[2].split("<s>");
					AvatarInfo[] infos = new AvatarInfo[subSplit.length];
					for (int i = 0; i < subSplit.length; i++)
					{
						// The limit of 3 keeps trailing empty strings, so a member with an empty
						// title still yields three parts; e.g. "id<,>name<,>" gives
						// ["id","name",""]. Any further "<,>" stays inside the title.
						String subSplit2[] = subSplit[i].split("<,>", 3);
						AvatarInfo item = new AvatarInfo(
							UUID.fromString(subSplit2[0]),
							IOTools.decodeString(subSplit2[1]));
						item.groupTitle = IOTools.decodeString(subSplit2[2]);
						
						infos[i] = item;
					}

					dataObject.data = infos;
				}
				
				return dataObject;
			}
			
			case GROUP_NOTICE:
			{
				SLDOBasic dataObject = new SLDOBasic();
				dataObject.name = IOTools.decodeString(data[1]);
				dataObject.uuid = UUID.fromString(data[2]);
				dataObject.groupUuid = UUID.fromString(data[3]);
				dataObject.groupName = IOTools.decodeString(data[4]);
				dataObject.message = IOTools.decodeString(data[5]);
				dataObject.timestamp = Long.parseLong(data[6]);
				
				return dataObject;
			}
			
			case GROUP_JOIN:
			case GROUP_LEAVE:
			{
				SLDOBasic dataObject = new SLDOBasic();
				dataObject.groupUuid = UUID.fromString(data[1]);
				dataObject.groupName = IOTools.decodeString(data[2]);
				dataObject.result = Boolean.parseBoolean(data[3]);
				
				return dataObject;
			}
			
			case GROUP_INVITATION:
			{
				SLDOBasic dataObject = new SLDOBasic();
				dataObject.uuid = UUID.fromString(data[1]);
				dataObject.name = IOTools.decodeString(data[2]);
				dataObject.groupUuid = UUID.fromString(data[3]);
				dataObject.message = IOTools.decodeString(data[4]);
				
				return dataObject;
			}
			
			case GROUP_ROLES:
			{
				SLDOList dataObject = new SLDOList();
				dataObject.uuid = UUID.fromString(data[1]);
				if (data.length > 2)
				{
					// Trimming and skipping empty pieces tolerates a leading or trailing "<s>" and
					// surrounding whitespace. An empty roles field splits to [""], which is
					// skipped, giving a zero-length array rather than an error.
					String[] subSplit = data[2].trim().split("<s>");
			
					ArrayList<AvatarInfo> infoList = new ArrayList<AvatarInfo>();
					for (int i = 0; i < subSplit.length; i++)
					{
						if (subSplit[i].length() > 0)
						{
							// Limit 2 splits only at the first "<,>", so the name part keeps the
							// rest of the text.
							String[] subSplit2 = subSplit[i].split("<,>", 2);
							AvatarInfo info = new AvatarInfo(
								UUID.fromString(subSplit2[0]),
								IOTools.decodeString(subSplit2[1]));
							
							infoList.add(info);
						}
					}

					dataObject.data = new AvatarInfo[infoList.size()];
					infoList.toArray(dataObject.data);
				}
				
				return dataObject;
			}
			
			case TELEPORT_LURE:
			{
				SLDOTeleport dataObject = new SLDOTeleport();
				dataObject.uuid = UUID.fromString(data[1]);
				dataObject.name = IOTools.decodeString(data[2]);
				dataObject.sessionUuid = UUID.fromString(data[3]);
				dataObject.message = IOTools.decodeString(data[4]);
				
				return dataObject;
			}
			
			case AVATAR_POSITIONS:
			{
				// Each field is uuid<s>name<s>x<s>y<s>z, and the three floats go to
				// setRelativePosition in that order; a non-numeric coordinate fails the whole
				// message.
				AvatarInfo[] infos = new AvatarInfo[data.length - 1];
				for (int i = 1; i < data.length; i++)
				{
					String subSplit[] = data[i].split("<s>");
					AvatarInfo item = new AvatarInfo(
						UUID.fromString(subSplit[0]),
						IOTools.decodeString(subSplit[1]));
			    item.setRelativePosition(
			    	Float.parseFloat(subSplit[2]),
			    	Float.parseFloat(subSplit[3]),
			    	Float.parseFloat(subSplit[4]));
					
					infos[i - 1] = item;
				}
				
				SLDOList dataObject = new SLDOList();
				dataObject.data = infos;
				return dataObject;
			}
			
			case SEARCH_NAME:
			{
				SLDOList dataObject = new SLDOList();
				dataObject.uuid = UUID.fromString(data[1]);

				// Fields are read in tiers: the uuid, then an optional extra string, then an
				// optional "<s>" list; each tier is read only if the one before it is present.
				if (data.length > 2)
				{
					dataObject.extra = IOTools.decodeString(data[2]);
					
					if (data.length > 3)
					{
						String subSplit[] = data[3].split("<s>");
						AvatarInfo[] infos = new AvatarInfo[subSplit.length];
						for (int i = 0; i < subSplit.length; i++)
						{
							String subSplit2[] = subSplit[i].split("<,>");
							// Only entries that split into exactly two parts are stored. Any other
							// entry leaves a null at its index, so the array keeps its full length
							// and may hold null slots.
							if (subSplit2.length == 2)
							{
								AvatarInfo avatar = new AvatarInfo(
									UUID.fromString(subSplit2[0]),
									IOTools.decodeString(subSplit2[1]));
								infos[i] = avatar;
									
							}
						}
						
						dataObject.data = infos;
					}
				}
				
				return dataObject;
			}
			
			case TELEPORT_TO:
			{
				SLDOTeleport dataObject = new SLDOTeleport();
				// The incoming form puts the result flag first, then uuid and name; the outgoing
				// TELEPORT_TO in constructOutput sends only uuid and name.
				dataObject.result = Boolean.parseBoolean(data[1]);
				dataObject.uuid = UUID.fromString(data[2]);
				dataObject.name = IOTools.decodeString(data[3]);
				
				return dataObject;
			}
			
			case TELEPORT_TO_COORDINATES:
			{
				SLDOTeleport dataObject = new SLDOTeleport();
				dataObject.result = Boolean.parseBoolean(data[1]);
				dataObject.name = IOTools.decodeString(data[2]);
				
				return dataObject;
			}
			
			case TELEPORT_RESULT:
			{
				SLDOTeleport dataObject = new SLDOTeleport();
				dataObject.result = Boolean.parseBoolean(data[1]);
				dataObject.message = IOTools.decodeString(data[2]);
				dataObject.name = IOTools.decodeString(data[3]);
				
				return dataObject;
			}

			case TELEPORT_HOME:
			{
				SLDOTeleport dataObject = new SLDOTeleport();
				dataObject.result = Boolean.parseBoolean(data[1]);
				
				return dataObject;
			}

			case PROFILE_PROPERTIES:
			{
				SLDOProfileInfo dataObject = new SLDOProfileInfo();
				// PROFILE_PROPERTIES calls setProperties, PROFILE_GROUPS calls setGroups and
				// PROFILE_PICKS calls setPicks, so one SLDOProfileInfo class carries all three
				// replies.
				dataObject.setProperties();
				dataObject.uuid = UUID.fromString(data[1]);
				dataObject.bornOn = IOTools.decodeString(data[2]);
				dataObject.url = IOTools.decodeString(data[3]);
				dataObject.info = IOTools.decodeString(data[4]);
				dataObject.balance = Integer.parseInt(data[5]);
				dataObject.firstLifeText = IOTools.decodeString(data[6]);
				dataObject.online = Boolean.parseBoolean(data[7]);
				
				return dataObject;
			}
			
			case PROFILE_GROUPS:
			{
				SLDOProfileInfo dataObject = new SLDOProfileInfo();
				dataObject.uuid = UUID.fromString(data[1]);
				dataObject.setGroups();
				dataObject.activeGroup = UUID.fromString(data[2]);
				
				// The group list field is required here (no length check), but trimming and the
				// empty-piece check let an empty list add no groups. The limit of 3 keeps an empty
				// third part.
				String subSplit[] = data[3].trim().split("<s>");
				for (int i = 0; i < subSplit.length; i++)
				{
					if (subSplit[i].length() > 0)
					{
						String subSplit2[] = subSplit[i].split("<,>", 3);
						dataObject.addGroup(
							UUID.fromString(subSplit2[0]),
							IOTools.decodeString(subSplit2[1]), 
							IOTools.decodeString(subSplit2[2]));
					}
				}

				return dataObject;
			}
			
			case PROFILE_PICKS:
			{
				SLDOProfileInfo dataObject = new SLDOProfileInfo();
				dataObject.uuid = UUID.fromString(data[1]);
				dataObject.setPicks();
				
				// Same tolerant list parsing as the groups, with two parts per pick split at the
				// first "<,>".
				String subSplit[] = data[2].trim().split("<s>");
				for (int i = 0; i < subSplit.length; i++)
				{
					if (subSplit[i].length() > 0)
					{
						String subSplit2[] = subSplit[i].split("<,>", 2);
						dataObject.addPick(
							UUID.fromString(subSplit2[0]),
							IOTools.decodeString(subSplit2[1]));
					}
				}

				return dataObject;
			}
			
			case INVENTORY_RECEIVED:
			{
				SLDOBasic dataObject = new SLDOBasic();
				dataObject.uuid = UUID.fromString(data[1]);
				dataObject.name = IOTools.decodeString(data[2]);
				dataObject.message = IOTools.decodeString(data[3]);
				
				return dataObject;
			}
			      
			case GROUP_CHAT_RESULT:
			{
				SLDOBasic dataObject = new SLDOBasic();
				dataObject.groupUuid = UUID.fromString(data[1]);
				// result is always false for this command; no flag is read from the message.
				dataObject.result = false;
				
				return dataObject;
			}
			        
			case REGIONINFORMATION:
			{
				SLDORegionInfo dataObject = new SLDORegionInfo();
				dataObject.regionUuid = UUID.fromString(data[1]);
				dataObject.regionName = IOTools.decodeString(data[2]);
				dataObject.simulatorVersion = IOTools.decodeString(data[3]);
				// The grid position arrives as two integer fields and is stored as a two-element
				// array.
				dataObject.position = new int[] { Integer.parseInt(data[4]), Integer.parseInt(data[5])};
				// Parcel name and music URL are optional trailing fields, read only when the
				// message has at least seven and at least eight fields respectively.
				if (data.length >= 7)
				{
				  String parcelNameInBytes = data[6];
				  if (parcelNameInBytes != null)
					  dataObject.parcelName = IOTools.decodeString(parcelNameInBytes);
				}
				if (data.length >= 8)
				{
				  String parcelUrlInBytes = data[7];
				  if (parcelUrlInBytes != null)
					  dataObject.parcelMusicUrl = IOTools.decodeString(parcelUrlInBytes);
				}
				
				return dataObject;
			}
			
			case REGIONIMAGE:
			{
				// A Base64 failure is rethrown as IllegalArgumentException to match the declared
				// exception; parseInput turns it into null.
				try
				{
					SLDOImage image = new SLDOImage(
						UUID.fromString(data[1]),
						Base64.decode(data[2]));
					return image;
				}
				catch (IOException e)
				{
					throw new IllegalArgumentException("REGIONIMAGE error on parsing Base64 data");
				}
			}
      		
			case GIVE_MONEY:
			{
				SLDOTransaction dataObject = new SLDOTransaction();
				dataObject.transactionUuid = UUID.fromString(data[1]);
				dataObject.result = Boolean.parseBoolean(data[2]);
				// The transaction time is the local clock at parse time, not a value from the
				// message; PAYMENT_RECEIVED and PAYMENT_MESSAGE do the same.
				dataObject.timestamp = System.currentTimeMillis();
				
				return dataObject;
			}
			
			case PAYMENT_RECEIVED:
			{
				SLDOTransaction dataObject = new SLDOTransaction();
				dataObject.uuid = UUID.fromString(data[1]);
				dataObject.name = IOTools.decodeString(data[2]);
				dataObject.amount = Integer.parseInt(data[3]);
				dataObject.timestamp = System.currentTimeMillis();
				
				return dataObject;
			}
			
			case PAYMENT_MESSAGE:
			{
				SLDOTransaction dataObject = new SLDOTransaction();
				dataObject.message = IOTools.decodeString(data[1]);
				dataObject.timestamp = System.currentTimeMillis();
				
				return dataObject;
			}
			
			case GIVE_CARD:
			{
				SLDOBasic dataObject = new SLDOBasic();
				dataObject.uuid = UUID.fromString(data[1]);
				dataObject.name = IOTools.decodeString(data[2]);
				dataObject.result = Boolean.parseBoolean(data[3]);
				
				return dataObject;
			}
			
			case INVENTORY_ITEM_GIVE:
			{
				SLDOBasic dataObject = new SLDOBasic();
				dataObject.uuid = UUID.fromString(data[1]);
				dataObject.name = IOTools.decodeString(data[2]);
				dataObject.groupUuid = UUID.fromString(data[3]);
				dataObject.result = Boolean.parseBoolean(data[4]);
				
				return dataObject;
			}

			case INVENTORY_ITEM_PROPERTIES:
			{
				SLDOInventoryProperties dataObject  = new SLDOInventoryProperties();
				
        // Fields 1 to 16 are all required, and a shorter message throws, so parseInput returns
        // null. The permission masks are kept as raw integers.
        dataObject.itemId = UUID.fromString(data[1]);
        dataObject.itemName = IOTools.decodeString(data[2]);
        dataObject.description = IOTools.decodeString(data[3]);
        dataObject.ownerId = UUID.fromString(data[4]);
        dataObject.ownerName = IOTools.decodeString(data[5]);
        dataObject.lastOwnerId = UUID.fromString(data[6]);
        dataObject.lastOwnerName = IOTools.decodeString(data[7]);
        dataObject.creatorId = UUID.fromString(data[8]);
        dataObject.creatorName = IOTools.decodeString(data[9]);
        dataObject.creationDate = Long.parseLong(data[10]);
        dataObject.itemType = Integer.parseInt(data[11]);
        dataObject.permBase = Integer.parseInt(data[12]);
        dataObject.permEveryone = Integer.parseInt(data[13]);
        dataObject.permOwner = Integer.parseInt(data[14]);
        dataObject.permNextOwner = Integer.parseInt(data[15]);
        dataObject.permGroup = Integer.parseInt(data[16]);

				return dataObject;
			}

			case CREATE_LANDMARK:
			{
				SLDOBasic dataObject  = new SLDOBasic();
				
				dataObject.result = Boolean.parseBoolean(data[1]);
				dataObject.name = IOTools.decodeString(data[2]);

				return dataObject;
			}

			case INVENTORY_FOLDER_CREATE:
			{
				SLDOBasic dataObject  = new SLDOBasic();
				
				dataObject.result = Boolean.parseBoolean(data[1]);
				dataObject.name = IOTools.decodeString(data[2]);

				return dataObject;
			}

			case INVENTORY_NOTECARD_CREATE:
			{
				SLDOBasic dataObject  = new SLDOBasic();
				
				dataObject.result = Boolean.parseBoolean(data[1]);
				dataObject.name = IOTools.decodeString(data[2]);
				// The third and fourth string fields land in groupName and message.
				dataObject.groupName = IOTools.decodeString(data[3]);
				dataObject.message = IOTools.decodeString(data[4]);

				return dataObject;
			}

			case INVENTORY_ITEM_DELETE:
			{
				SLDOBasic dataObject  = new SLDOBasic();
				
				dataObject.uuid =  UUID.fromString(data[1]);
				dataObject.name = IOTools.decodeString(data[2]);
				dataObject.result = Boolean.parseBoolean(data[3]);

				return dataObject;
			}

			case INVENTORY_ITEM_MOVE:
			{
				SLDOBasic dataObject  = new SLDOBasic();
				
				dataObject.uuid =  UUID.fromString(data[1]);
				// The second uuid field is stored in groupUuid.
				dataObject.groupUuid =  UUID.fromString(data[2]);
				dataObject.result = Boolean.parseBoolean(data[3]);

				return dataObject;
			}
  		
			case INVENTORY_ITEM:
			{
				SLDOInventoryItem dataObject = new SLDOInventoryItem();
				
				dataObject.assetId = UUID.fromString(data[1]);
				// With only the asset id, type and data stay unset; otherwise the type selects how
				// the remaining fields are read.
				if (data.length > 2)
				{
					dataObject.type = Integer.parseInt(data[2]);
					// A notecard has its text in data[3] and, only when exactly five fields
					// arrive, an embedded item list in data[4].
					if (dataObject.type == SLDOInventoryItem.TYPE_NOTECARD)
					{
						dataObject.data = new String[1]; 
						dataObject.data[0] = IOTools.decodeString(data[3]);
						
						if (data.length == 5)
						{
							String subSplit[] = data[4].trim().split("<s>");
							InventoryFolderEntry[] entries = new InventoryFolderEntry[subSplit.length];
							for (int i = 0; i < subSplit.length; i++)
							{
								// Limit 6 keeps empty sub-fields, so blank asset or owner ids
								// arrive as "" and map to UUIDTools.UUID_ZERO instead of failing
								// in UUID.fromString. The sixth part keeps any remaining text.
								String[] subSplit2 = subSplit[i].split("<,>", 6);
								
								InventoryFolderEntry entry = new InventoryFolderEntry();
								entry.id = UUID.fromString(subSplit2[0]); 
								if (subSplit2[1].length() > 0)
								{
									entry.assetId = UUID.fromString(subSplit2[1]);
								}
								else
								{
									entry.assetId = UUIDTools.UUID_ZERO;
								}
								
								if (subSplit2[2].length() > 0)
								{
									entry.ownerId = UUID.fromString(subSplit2[2]);
								}
								else
								{
									entry.ownerId = UUIDTools.UUID_ZERO;
								}
								
								entry.name = IOTools.decodeString(subSplit2[3]);
								entry.itemType = Integer.parseInt(subSplit2[4]);
								entry.extra = IOTools.decodeString(subSplit2[5]);
								
								entries[i] = entry;
							}
							
							dataObject.embeddedEntries = entries;
						}
					}
					else if ((dataObject.type == SLDOInventoryItem.TYPE_LANDMARK) && data.length > 7)
					{
						// A landmark needs more than seven fields. The first two strings are
						// decoded, while fields 5 to 7 are copied as raw text; any other type, or
						// a shorter landmark message, leaves data unset.
						dataObject.data = new String[5]; 
						dataObject.data[0] = IOTools.decodeString(data[3]);
						dataObject.data[1] = IOTools.decodeString(data[4]);
						dataObject.data[2] = data[5];
						dataObject.data[3] = data[6];
						dataObject.data[4] = data[7];
					}
				}
				
				return dataObject;
			}
			
			case INVENTORY_FOLDER_CONTENT:
			{
				SLDOInventoryContent dataObject = new SLDOInventoryContent();
				
				dataObject.folderId = UUID.fromString(data[1]);	
				// A message with only the folder id leaves name, parent and entries unset; the parent
				// needs a fourth field and entries a fifth.
				if (data.length >= 3)
				{
					dataObject.folderName = IOTools.decodeString(data[2]);
					if (data.length >= 4)
					{
						dataObject.parentId = UUID.fromString(data[3]);
					}
					
					if (data.length >= 5)
					{
						String[] subSplit = data[4].trim().split("<s>");
						InventoryFolderEntry[] entries = 
							new InventoryFolderEntry[subSplit.length];
						for (int i = 0; i < subSplit.length; i++)
						{
							// This split has no limit, so each entry must yield at least seven
							// parts: id, asset id, owner id, name, type, extra and permissions.
							// Permissions come last and are parsed as an integer.
							String[] subSplit2 = subSplit[i].split("<,>");
							InventoryFolderEntry entry = 
								new InventoryFolderEntry();
							entry.id = UUID.fromString(subSplit2[0]);
							// Empty asset and owner ids map to UUIDTools.UUID_ZERO, as in the
							// notecard entries.
							if (subSplit2[1].length() > 0)
							{
								entry.assetId = UUID.fromString(subSplit2[1]);
							}
							else
							{
								entry.assetId = UUIDTools.UUID_ZERO;
							}
							
							if (subSplit2[2].length() > 0)
							{
								entry.ownerId = UUID.fromString(subSplit2[2]);
							}
							else
							{
								entry.ownerId = UUIDTools.UUID_ZERO;
							}
							
							entry.name = IOTools.decodeString(subSplit2[3]);
							entry.itemType = Integer.parseInt(subSplit2[4]);
							entry.extra = IOTools.decodeString(subSplit2[5]);
							entry.myPermissions = Integer.parseInt(subSplit2[6]);
							
							// the entries arrive in order, so the index serves as the
							// date sort key for later comparisons
							entry.dateSort = i;
							
							entries[i] = entry;
						}
						
						dataObject.entries = entries;
					}
				}
				
				return dataObject;
			}
			default:
			{
				// Commands without an incoming layout return null, which parseInput passes on as a
				// null payload.
				return null;
			}
		}
	}

	/**
	 * Outgoing counterpart of parseInput: the fields are joined and newline-escaped, and the
	 * result is never Base64-wrapped.
	 */
	public static String getOutput(SLDO command)
	{
		String output = constructOutput(command);
		return IOTools.escapeNewLines(output);
	}
	
	private static String constructOutput(SLDO command)
	{
		// Each case casts the payload to the type that command expects, so a wrong type throws
		// ClassCastException. Every non-null result begins with the ordinal, so both ends must
		// share the same IOCommand order.
		switch (command.command)
		{
			case CHAT_MESSAGE:
			{
				SLDOBasic obj = (SLDOBasic)command.payload;
				
				// Outgoing chat carries only the encoded message and the chat type, fewer fields
				// than the incoming CHAT_MESSAGE layout.
				return command.command.ordinal() + "<m>" +
						    IOTools.encodeString(obj.message) + "<m>" + 
						    obj.chatType;
			}
			
			case INSTANT_MESSAGE:
			{
				SLDOBasic obj = (SLDOBasic)command.payload;
				
				return command.command.ordinal() + "<m>" +
				        obj.uuid + "<m>" +
					    IOTools.encodeString(obj.message);
			}

			case GROUP_MESSAGE:
			{
				SLDOBasic obj = (SLDOBasic)command.payload;
				
				return command.command.ordinal() + "<m>" +
				        obj.groupUuid + "<m>" +
					    IOTools.encodeString(obj.message);
			}
			
			case FRIENDSHIP_OFFER_RESPONSE:
			{
				SLDOBasic obj = (SLDOBasic)command.payload;
				
				// Sends uuid, groupUuid and the accept flag, which is written as "true" or "false"
				// by string concatenation.
				return command.command.ordinal() + "<m>" +
				        obj.uuid + "<m>" + 
				        obj.groupUuid + "<m>" +
				        obj.result;
			}
			  
			case FRIENDSHIP_OFFER:
			{
				SLDOBasic obj = (SLDOBasic)command.payload;
				
				return command.command.ordinal() + "<m>" +
				        obj.uuid + "<m>" +
					    IOTools.encodeString(obj.message);
			}
			  
			case FRIENDSHIP_TERMINATE:
			{
				SLDOBasic obj = (SLDOBasic)command.payload;
				
				return command.command.ordinal() + "<m>" +
				        obj.uuid;
			}

			case FRIENDLIST:
			{
			  // Requests such as this one send no fields beyond the ordinal; the incoming
			  // FRIENDLIST case reads the reply.
			  return Integer.toString(command.command.ordinal());
			}

			case BLOCKLIST:
			{
			  return Integer.toString(command.command.ordinal());
			}

			case GROUPLIST:
			{
				return Integer.toString(command.command.ordinal());
			}

			case GROUP_LEAVE:
			{
				SLDOBasic obj = (SLDOBasic)command.payload;
				
				return command.command.ordinal() + "<m>" +
						obj.groupUuid;
			}

			case GROUP_INVITATION:
			{
				SLDOBasic obj = (SLDOBasic)command.payload;
				
				// name is appended as is, without IOTools.encodeString.
				return command.command.ordinal() + "<m>" +
						obj.groupUuid + "<m>" +
						obj.uuid + "<m>" +
						obj.name;
			}
			  
			case GROUP_ROLES:
			{
				// The request expects an SLDOBasic and sends its groupUuid, while the incoming
				// GROUP_ROLES reply is built as an SLDOList.
				SLDOBasic obj = (SLDOBasic)command.payload;
				
				return command.command.ordinal() + "<m>" + obj.groupUuid;
			}

			case TELEPORT_LURE:
			{
				SLDOTeleport obj = (SLDOTeleport)command.payload;
				
				return command.command.ordinal() + "<m>" +
				        obj.uuid + "<m>" +
					    IOTools.encodeString(obj.message);
			}

			case AVATAR_POSITIONS:
			{
				return Integer.toString(command.command.ordinal());
			}

			case SEARCH_NAME:
			{
				SLDOBasic obj = (SLDOBasic)command.payload;
				
				return command.command.ordinal() + "<m>" +
						obj.uuid + "<m>" +
						IOTools.encodeString(obj.name);
			}

			case TELEPORT_TO:
			{
				SLDOTeleport obj = (SLDOTeleport)command.payload;
				
				return command.command.ordinal() + "<m>" +
						obj.uuid + "<m>" +
						IOTools.encodeString(obj.name);
			}

			case TELEPORT_TO_COORDINATES:
			{
				SLDOTeleport obj = (SLDOTeleport)command.payload;
				
				// coordinates must hold at least three values, which are appended with default
				// string conversion.
				return command.command.ordinal() + "<m>" +
						IOTools.encodeString(obj.name) + "<m>" +
						obj.coordinates[0] + "<m>" +
						obj.coordinates[1] + "<m>" +
						obj.coordinates[2];
			}

			case TELEPORT_HOME:
			{
				return Integer.toString(command.command.ordinal());
			}

			case REGIONINFORMATION:
			{
				return Integer.toString(command.command.ordinal());
			}

			case REGIONIMAGE:
			{
				return Integer.toString(command.command.ordinal());
			}
      		
			case GIVE_MONEY:
			{
				SLDOTransaction obj = (SLDOTransaction)command.payload;
				
				// Sends transaction id, recipient uuid, amount and message; the incoming
				// GIVE_MONEY case reads back the transaction id with a result flag.
				return command.command.ordinal() + "<m>" +
						obj.transactionUuid + "<m>" +
						obj.uuid + "<m>" +
						obj.amount + "<m>" +
						IOTools.encodeString(obj.message);
			}
			
			case GIVE_CARD:
			{
				SLDOBasic obj = (SLDOBasic)command.payload;
				
				return command.command.ordinal() + "<m>" +
						obj.uuid + "<m>" +
						IOTools.encodeString(obj.name);
			}
      		
     
			case INVENTORY_ITEM_GIVE:
			{
				SLDOInventoryItem obj 
					= (SLDOInventoryItem)command.payload;
				
				// data must hold at least one element, since data[0] is encoded into the message.
				return command.command.ordinal() + "<m>" +
						obj.id + "<m>" +
						IOTools.encodeString(obj.name) + "<m>" +
						obj.ownerId + "<m>" +
						obj.assetId + "<m>" +
						IOTools.encodeString(obj.data[0]) + "<m>" +
						obj.type;
			}

			case INVENTORY_ITEM_PROPERTIES:
			{
				SLDOBasic obj = (SLDOBasic)command.payload;
				
				return command.command.ordinal() + "<m>" +
						obj.uuid;
			}

			case CREATE_LANDMARK:
			{
				// The payload for this command is a plain String name, not a data class.
				String name = (String)command.payload;
				
				return command.command.ordinal() + "<m>" +
						IOTools.encodeString(name);
		   }
  		
			case INVENTORY_FOLDER_CREATE:
			{
				SLDOInventoryContent obj 
					= (SLDOInventoryContent)command.payload;
				
				// The request is built from an SLDOInventoryContent, while the incoming reply for
				// this command is an SLDOBasic.
				return command.command.ordinal() + "<m>" +
						obj.parentId + "<m>" +
						IOTools.encodeString(obj.folderName);
			}
  		
			case INVENTORY_NOTECARD_CREATE:
			{
				SLDOInventoryItem obj 
					= (SLDOInventoryItem)command.payload;
				
				return command.command.ordinal() + "<m>" +
					obj.id + "<m>" +
						IOTools.encodeString(obj.data[0]) + "<m>" +
						IOTools.encodeString(obj.data[1]) + "<m>" +
						IOTools.encodeString(obj.data[2]);
			}

			case INVENTORY_ITEM_DELETE:
			{
				SLDOBasic obj = (SLDOBasic)command.payload;
				
				return command.command.ordinal() + "<m>" +
						obj.uuid + "<m>" +
						IOTools.encodeString(obj.name) + "<m>" +
						Boolean.toString(obj.result);
			}

			case INVENTORY_ITEM_MOVE:
			{
				SLDOBasic obj = (SLDOBasic)command.payload;
				
				return command.command.ordinal() + "<m>" +
						obj.uuid + "<m>" +
						obj.groupUuid + "<m>" +
						IOTools.encodeString(obj.name) + "<m>" +
						Boolean.toString(obj.result);
			}

			case INVENTORY_ITEM:
			{
				// The request payload is an InventoryFolderEntry, while the incoming
				// INVENTORY_ITEM reply is an SLDOInventoryItem.
				InventoryFolderEntry entry 
					= (InventoryFolderEntry)command.payload;
				
				return command.command.ordinal() + "<m>" +
						entry.id + "<m>" +
						entry.assetId + "<m>" +
						entry.ownerId + "<m>" +
						entry.itemType;
			}
			
			case INVENTORY_FOLDER_CONTENT:
			{
				SLDOInventoryContent content 
					= (SLDOInventoryContent)command.payload;
				
				// A content object without a folder name sends its folder id; one that has a name
				// sends only the ordinal.
				if (content.folderName == null)
					return command.command.ordinal() + "<m>" +
						content.folderId.toString();
				else
					return Integer.toString(command.command.ordinal());
			}

			case SIT_ON:
			{
				SLDOBasic obj = (SLDOBasic)command.payload;
				
				return command.command.ordinal() + "<m>" +
					obj.uuid;
			}

			case STAND:
			{
				SLDOBasic obj = (SLDOBasic)command.payload;
				
				// No fields are sent, but the cast above still runs, so the payload must be an
				// SLDOBasic or null.
				return Integer.toString(command.command.ordinal());
			}

			case IM_AUTO_ANSWER:
			{
				SLDOBasic obj = (SLDOBasic)command.payload;
				
				return command.command.ordinal() + "<m>" +
					IOTools.encodeString(obj.name) + "<m>" +
					IOTools.encodeString(obj.groupName);
			}

			case TELEPORT_LURE_RESPONSE:
			{
				SLDOTeleport obj = (SLDOTeleport)command.payload;
				
				// Sends inviter uuid, session uuid and the accept flag.
				return command.command.ordinal() + "<m>" +
					obj.uuid + "<m>" +
					obj.sessionUuid + "<m>" +
					obj.result;
			}

			case PROFILE:
			{
				SLDOProfileInfo obj = (SLDOProfileInfo)command.payload;
				
				return command.command.ordinal() + "<m>" +
					obj.uuid;
			}

			case TELEPORT_TO_PICK:
			{
				SLDOTeleport obj = (SLDOTeleport)command.payload;
				
				// The session uuid comes before the uuid in this request.
				return command.command.ordinal() + "<m>" +
					obj.sessionUuid + "<m>" +
					obj.uuid;
			}

			case TELEPORT_TO_LANDMARK:
			{
				SLDOTeleport obj = (SLDOTeleport)command.payload;
				
				return command.command.ordinal() + "<m>" +
					obj.uuid;
			}

			case PICK_REMOVE:
			{
				SLDOBasic obj = (SLDOBasic)command.payload;
				
				return command.command.ordinal() + "<m>" +
					obj.uuid;
			}

			case PICK_ADD:
			{
				return Integer.toString(command.command.ordinal());
			}
			
			case GROUP_ACTIVATE:
			{
				SLDOBasic obj = (SLDOBasic)command.payload;
				
				return command.command.ordinal() + "<m>" +
					obj.uuid;
			}

			case GROUP_CHAT_JOIN:
			{
				SLDOBasic obj = (SLDOBasic)command.payload;
				
				return command.command.ordinal() + "<m>" +
					obj.groupUuid;
			}

			case GROUP_CHAT_LEAVE:
			{
				SLDOBasic obj = (SLDOBasic)command.payload;
				
				return command.command.ordinal() + "<m>" +
					obj.groupUuid;
			}


			case GROUP_INVITATION_REPLY:
			{
				SLDOBasic obj = (SLDOBasic)command.payload;
				
				return command.command.ordinal() + "<m>" +
				       obj.uuid + "<m>" +
				       obj.groupUuid + "<m>" +
					   Boolean.toString(obj.result);
			}

			case BLOCK:
			{
				SLDOBasic obj = (SLDOBasic)command.payload;
				
				return command.command.ordinal() + "<m>" +
				       obj.uuid + "<m>" +
				       IOTools.encodeString(obj.name) + "<m>" +
				       Boolean.toString(obj.result);
			}
			
  		default:
  		{
  			// Commands without an outgoing layout give null, which getOutput hands to
  			// IOTools.escapeNewLines.
  			return null;
  		}
		}
	}
}
