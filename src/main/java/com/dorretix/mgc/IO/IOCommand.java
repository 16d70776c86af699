package com.dorretix.mgc.IO;

/**
 * Enum of available packet command ids.
 */
public enum IOCommand {

	//Management data

	/** Login version packet */
	LOGIN_VERSION,

	/** A login version error has occurred */
	LOGIN_VERSION_ERROR,

	/** Version is okay */
	LOGIN_VERSION_OKAY,

	// 3

	/** Login license packet */
	LOGIN_LICENSE,

	/** A login error has occurred */
	LOGIN_ERROR,

	/** Login failed */
	LOGIN_FAILED,

	// 6

	/** Login okay */
	LOGIN_OKAY,

	/** Login dialog message */
	LOGIN_DIALOG,

	/** Login message */
	LOGIN_LLMESSAGE,

	/** Own agent UUID */
	LOGIN_MYUUID,

	/** Logout */
	LOGOUT,

	// 11

	/** Empty ping to see if the server/client connection is alive */
	PING,

	/** Keep alive */
	KEEPALIVE,

	/** Standby mode entered or left */
	STANDBY,

	//License request

	/** A license request error occurred */
	LOGIN_LICENSE_ERROR,

	/** License was considered as invalid */
	LOGIN_LICENSE_INVALID,

	/** Demo license */
	LOGIN_LICENSE_DEMO,

	/** Send a license request */
	LOGIN_LICENSE_REQUEST,

	/** The transaction could not be performed because of a missing amount of money */
	LOGIN_LICENSE_REQUEST_INSUFFICIENT_MONEY,

	/** The transaction could not be performed. A charging error occurred */
	LOGIN_LICENSE_REQUEST_ERROR_CHARGING,

	/** The transaction could not be performed. An internal error occurred */
	LOGIN_LICENSE_REQUEST_ERROR_INTERNAL,

	// 21

	//Communication

	/** Chat message received/send */
	CHAT_MESSAGE,

	/** Instant message received/send */
	INSTANT_MESSAGE,

	/** Group message received/send */
	GROUP_MESSAGE,

	/** Group chat result received */
	GROUP_CHAT_RESULT,

	/** Group chat leave received/send */
	GROUP_CHAT_LEAVE,

	/** Group chat join received/send */
	GROUP_CHAT_JOIN,

	/** Away gesture */
	GESTURE_AWAY,

	/** A teleport lure was received/send */
	TELEPORT_LURE,

	/** Response on a teleport lure */
	TELEPORT_LURE_RESPONSE,

	/** Friendship offer received/send */
	FRIENDSHIP_OFFER,

	/** Response on a friendship offer */
	FRIENDSHIP_OFFER_RESPONSE,

	// 32

	/** Terminate an existing friendship */
	FRIENDSHIP_TERMINATE,

	/** Friendship list */
	FRIENDLIST,

	/** Group list */
	GROUPLIST,

	/** Friend online status */
	FRIEND_ONLINESTATUS,

	//Map/Navigation services

	/** Region information */
	REGIONINFORMATION,

	/** Region image */
	REGIONIMAGE,

	// 38

	//Avatar Management

	/** Teleport avatar home */
	TELEPORT_HOME,

	/** Teleport avatar to a location */
	TELEPORT_TO,

	/** Teleport avatar to a landmark */
	TELEPORT_TO_LANDMARK,

	/** Teleport to coordinates */
	TELEPORT_TO_COORDINATES,

	/** Result of a teleport */
	TELEPORT_RESULT,

	// 43

	/** Avatar positions */
	AVATAR_POSITIONS,

	/** Avatar profile */
	PROFILE,

	/** Information about avatar/profile properties */
	PROFILE_PROPERTIES,

	/** Information about the avatar's first life */
	PROFILE_FIRSTLIFE,

	/** Information about the user's groups */
	PROFILE_GROUPS,

	/** Information about the user's picks */
	PROFILE_PICKS,

	/** Teleport to specific pick */
	TELEPORT_TO_PICK,

	/** Remove a pick from the user's profile */
	PICK_REMOVE,

	/** Add a pick to the user's profile */
	PICK_ADD,

	/** Activates a certain group */
	GROUP_ACTIVATE,

	/** Search by name */
	SEARCH_NAME,

	/** Group notice */
	GROUP_NOTICE,

	/** Give money */
	GIVE_MONEY,

	/** Payment received */
	PAYMENT_RECEIVED,

	/** Payment message */
	PAYMENT_MESSAGE,

	/** Inventory received */
	INVENTORY_RECEIVED,

	/** Create a new landmark */
	CREATE_LANDMARK,

	/** Contents of an inventory folder */
	INVENTORY_FOLDER_CONTENT,

	/** An inventory folder or item */
	INVENTORY_ITEM,

	/** Delete an inventory folder or item */
	INVENTORY_ITEM_DELETE,

	/** Give a card to another user */
	GIVE_CARD,

	/** Moves an item or folder to another folder */
	INVENTORY_ITEM_MOVE,

	/** Creates a new subfolder */
	INVENTORY_FOLDER_CREATE,

	/** Joining a group */
	GROUP_JOIN,

	/** Leaving a group */
	GROUP_LEAVE,

	/** Group roles */
	GROUP_ROLES,

	/** A group invitation was received */
	GROUP_INVITATION,

	/** Reply to a group invitation */
	GROUP_INVITATION_REPLY,

	/** Shares an inventory item with another agent */
	INVENTORY_ITEM_GIVE,

	/** Inventory item properties */
	INVENTORY_ITEM_PROPERTIES,

	/** Block a certain avatar/object */
	BLOCK,

	/** Block list */
	BLOCKLIST,

	/** Creates a new notecard */
	INVENTORY_NOTECARD_CREATE,

	/** Instant message auto answer */
	IM_AUTO_ANSWER,

	/** Make the avatar sit on a position */
	SIT_ON,

	/** Make the avatar stand */
	STAND

}
