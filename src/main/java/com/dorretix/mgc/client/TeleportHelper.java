/*
 * Sends teleport requests and handles teleport replies for the main activity. Each method fills an
 * SLDOTeleport payload and sends it through activity.service with a command, and any failure to
 * send is silently dropped. Incoming lures and failed home teleports are shown as dialogs, and
 * each lure answer is sent back as a yes or no response. onTeleportResult turns a result into a
 * localized status message in the chat, and it always asks the service for region information,
 * whether the teleport worked or failed.
 */
package com.dorretix.mgc.client;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.util.Linkify;
import android.widget.EditText;
import android.widget.TextView;

import com.dorretix.mgc.AvatarInfo;
import com.dorretix.mgc.IO.IOCommand;
import com.dorretix.mgc.R;
import com.dorretix.mgc.SLDO;
import com.dorretix.mgc.SLDOTeleport;

import java.util.UUID;

/**
 * Helper class for teleporting.
 */
public class TeleportHelper {
	
	/** The main activity */
	private MainActivity activity = null;

	
	
	/**
	 * Constructor
	 * 
	 * @param activity The main activity object
	 */
	public TeleportHelper(MainActivity activity) {
		super();
		this.activity = activity;
	}
	
	/**
	 * Teleport to avatar
	 * 
	 * @param info The target avatar
	 */
	public void teleportToAvatar(AvatarInfo info) {
		SLDOTeleport command = new SLDOTeleport();
		
		// The avatar is identified by both UUID and display name.
		command.uuid = info.uuid;
		command.name = info.getName();

		// Send failures are swallowed, so the user gets no feedback when this fails.
		try { activity.service.sendDataObject(new SLDO(IOCommand.TELEPORT_TO, command)); }
		catch (Exception f) {}
	}
	
	/**
	 * Teleport to pick
	 * 
	 * @param sessionUuid Session UUID
	 * @param uuid The id
	 */
	public void teleportToPick(UUID sessionUuid, UUID uuid) {
		SLDOTeleport command = new SLDOTeleport();
		
		command.uuid = uuid;
		// Carries the session UUID given by the caller next to the target id.
		command.sessionUuid = sessionUuid;

		try { activity.service.sendDataObject(new SLDO(IOCommand.TELEPORT_TO_PICK, command)); }
		catch (Exception f) {}
	}
	
	/**
	 * Teleport to landmark
	 * 
	 * @param uuid Landmark UUID
	 */
	public void teleportToLandmark(UUID uuid) {
		SLDOTeleport command = new SLDOTeleport();
		
		command.uuid = uuid;

		try { activity.service.sendDataObject(new SLDO(IOCommand.TELEPORT_TO_LANDMARK, command)); }
		catch (Exception f) {}
	}
	
	/**
	 * Teleport to coordinates
	 * 
	 * @param regionName The region name
	 * @param x X coordinate
	 * @param y Y coordinate
	 * @param z Z coordinate
	 */
	public void teleportToCoordinates(String regionName, int x, int y, int z) {
		SLDOTeleport command = new SLDOTeleport();
		
		command.name = regionName;
		// The coordinates are stored as an array in x, y, z order.
		command.coordinates= new int[]{x,y,z};

		try { activity.service.sendDataObject(new SLDO(IOCommand.TELEPORT_TO_COORDINATES, command)); }
		catch (Exception f) {}
	}

	/**
	 * Send teleport lure
	 * 
	 * @param avatar The avatar to invite
	 */
	public void sendTeleportLure(final AvatarInfo avatar) {
		AlertDialog.Builder sendTeleportLureAlertBuilder = new AlertDialog.Builder(activity);

		sendTeleportLureAlertBuilder
				.setTitle(R.string.teleport_sendTeleportLureDialogTitle);
		/* Fill the text */
		String replacedText=activity.getText(R.string.teleport_sendTeleportLureDialogMessage).toString().replace("$1", avatar.getName());
		sendTeleportLureAlertBuilder.setMessage(replacedText);

		/* Fill the text field */
		final EditText input = new EditText(activity);
		String regionName = activity.mapController.getRegionName();
		// A null region becomes "", because String.replace throws on a null replacement.
		if (regionName == null) { regionName = ""; }
		input.setText(activity.getText(R.string.teleport_sendTeleportLureDialogDefaultMessage).toString().replace("$1", regionName));
		sendTeleportLureAlertBuilder.setView(input);

		/* Set event listener for the OK button */
		sendTeleportLureAlertBuilder.setPositiveButton(R.string.common_send,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						/* Send message to activity */
						SLDOTeleport rawData = new SLDOTeleport();
						rawData.uuid = avatar.uuid;
						// The message is whatever text is in the field when Send is pressed, which
						// may be the prefilled default.
						rawData.message = input.getText().toString();
						
						try { activity.service.sendDataObject(new SLDO(IOCommand.TELEPORT_LURE, rawData)); }
						catch (Exception e) {}
					}
				});
		// The cancel button only closes the dialog.
		sendTeleportLureAlertBuilder.setNegativeButton(R.string.common_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		sendTeleportLureAlertBuilder.show();
	}
	
	/**
	 * Teleport home
	 */
	public void teleportToHome(){
		// The home teleport needs no payload.
		try {activity.service.sendDataObject(new SLDO(IOCommand.TELEPORT_HOME));} catch (Exception e) {}
	}
	
	/**
	 * Teleport lure arrived
	 * 
	 * @param tport Tport object
	 */
	public void onTeleportLure(final SLDOTeleport tport) {
		// Fills "$1" with the sender name and "$2" with the lure message. A null name or message
		// would throw here.
		String replacedText = activity.getText(R.string.teleport_onTeleportLureDialogMessage).toString().replace(
				"$1", tport.name).replace("$2", tport.message);
		
		AlertDialog.Builder onTeleportLureAlertBuilder=new AlertDialog.Builder(activity);
		
		onTeleportLureAlertBuilder.setTitle(R.string.teleport_onTeleportLureDialogTitle);
		onTeleportLureAlertBuilder.setMessage(replacedText);
		onTeleportLureAlertBuilder.setPositiveButton(R.string.common_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						SLDOTeleport rawData = new SLDOTeleport();
						rawData.uuid = tport.uuid;
						rawData.sessionUuid = tport.sessionUuid;
						// Accepting echoes the lure's uuid and sessionUuid with result true.
						// Declining, below, sends the same fields with false.
						rawData.result = true;
						try {activity.service.sendDataObject(
								new SLDO(IOCommand.TELEPORT_LURE_RESPONSE, rawData));}
						catch (Exception e) {}
					}
				});
		onTeleportLureAlertBuilder.setNegativeButton(R.string.common_no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						SLDOTeleport rawData = new SLDOTeleport();
						rawData.uuid = tport.uuid;
						rawData.sessionUuid = tport.sessionUuid;
						rawData.result = false;
						try {activity.service.sendDataObject(
								new SLDO(IOCommand.TELEPORT_LURE_RESPONSE, rawData));}
						catch (Exception e) {}
					}
				});
		
		/* Activate the link in the message */
		AlertDialog dialog=null;
		try{
			// If show throws, dialog stays null and the link setup below is skipped.
			dialog=onTeleportLureAlertBuilder.show();
		}catch (Exception e) {}
		
		if(dialog!=null){
			TextView message = (TextView) dialog.findViewById(android.R.id.message);
			message.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
			message.setLinksClickable(true);
			// The text is set again after the auto-link mask, because the mask only takes effect
			// on the next setText. This makes URLs and email addresses clickable.
			message.setText(replacedText);
			message.setTextColor(activity.getResources().getColor(R.color.common_dialogText));
		}
	}
	
	/**
	 * Teleport home response
	 * 
	 * @param teleportResult The response of the home teleport
	 */
	public void onTeleportHomeResponse(SLDOTeleport teleportResult){
		// A dialog appears only on failure. A successful home teleport shows nothing here.
		if(!teleportResult.result){
			AlertDialog.Builder teleportHomeError = new AlertDialog.Builder(activity);
			teleportHomeError.setTitle(R.string.main_alertGoHomeErrorTitle);
			teleportHomeError.setMessage(R.string.main_alertGoHomeErrorMessage);
			teleportHomeError.setNeutralButton("Close",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
						}
					}).show();
		}
	}
	
	/**
	 * Teleport result arrived.
	 * 
	 * @param sldo The result object
	 */
	public void onTeleportResult(SLDO sldo){
		SLDOTeleport result = (SLDOTeleport) sldo.payload;
		String text;

		if (!result.result) {
			/* Translate messages */
			if (result.message != null) {
				// Known error codes are replaced with localized text. Unknown codes are kept as
				// raw strings.
				if (result.message.equals("tport_in_progress")) {
					result.message = activity.getString(R.string.main_teleportError_tport_in_progress);
				} else if (result.message.equals("no_host")) {
					result.message = activity.getString(R.string.main_teleportError_no_host);
				} else if (result.message.equals("blocked_tport")) {
					result.message = activity.getString(R.string.main_teleportError_blocked_tport);
				} else if (result.message.equals("nolandmark_tport")) {
					result.message = activity.getString(R.string.main_teleportError_nolandmark_tport);
				} else if (result.message.equals("timeout_tport")) {
					result.message = activity.getString(R.string.main_teleportError_timeout_tport);
				} else if (result.message.equals("noaccess_tport")) {
					result.message = activity.getString(R.string.main_teleportError_noaccess_tport);
				} else if (result.message.equals("expired_tport")) {
					result.message = activity.getString(R.string.main_teleportError_expired_tport);
				} else if (result.message.equals("expired_region_handoff")) {
					result.message = activity.getString(R.string.main_teleportError_expired_region_handoff);
				}
			}
			/* Fill message */
			text = activity.getString(R.string.teleport_teleportResultErrorMessage);
			// For TELEPORT_RESULT, a message of "no_host" puts the localized no_host text into
			// "$1". An empty message removes "$1" and trims the result.
			switch (sldo.command){
			case TELEPORT_RESULT:
				if (result.message != null && result.message.length() > 0) {
					text = text.replace("$1", result.message);
				} else { text = text.replace("$1", "").trim(); }
				break;
			case TELEPORT_TO:
				text = text.replace("$1", "").trim();
				break;
			case TELEPORT_TO_COORDINATES:
				text = text.replace("$1", "").trim();
				break;
			// Any other command leaves the "$1" placeholder in the text as it is.
			default:
				break;
			}
		} else {
			// When the teleport succeeds, the message names the region if one was given. Either
			// way, a REGIONINFORMATION request follows, and the text is shown as a status message.
			if (result.name != null && result.name.length() > 0) {
				text = activity.getString(R.string.teleport_teleportResultSuccessMessage);
				text = text.replace("$1", result.name);
			} else {
				text = activity.getString(R.string.teleport_teleportResultSuccessMessageNoRegion);
			}
		}
		
		/* Update infos for the new region */
		try {activity.service.sendDataObject(new SLDO(IOCommand.REGIONINFORMATION)); } 
		catch (Exception e) {}

		/* And now print the text */
		activity.chatController.displayStatusMessage(null, null, text, text);
	}
}
