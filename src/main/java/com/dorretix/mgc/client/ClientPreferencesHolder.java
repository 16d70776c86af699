/*
 * Process-wide static settings; the list adapters read the font sizes here on each bind, and every
 * field keeps its Java default (false, 0 or null) until assigned.
 */
package com.dorretix.mgc.client;

public class ClientPreferencesHolder {

	public static boolean friendStatusNotification;
	public static boolean moneyReceivedNotification;
	public static boolean backgroundChatMessages;

	public static int inventoryListSortByName;
	public static float listFontSizeNormal;
	public static float listFontSizeGroup;
	public static float chatListFontSizeMessage;
	public static float chatListFontSizeHeader;
	public static boolean imAutoAnswer;
	public static String imAutoAnswerLostMessage;
	public static String imAutoAnswerStandbyMessage;
	public static boolean landscapeKeyboardFullScreen;
	
	
}
