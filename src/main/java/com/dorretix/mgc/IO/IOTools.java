package com.dorretix.mgc.IO;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Utility functions for the input/output protocols.<br>
 * Parsing time, date and newline characters.
 */
public class IOTools {

	/**
	 * Tag that stands for a line break
	 * */
	public final static String LINEBREAK_TAG = "<n>";

	/**
	 * Parses the given UTC date string.
	 * 
	 * @param UTCDate
	 *            UTC formatted date string
	 * @return The time in milliseconds or 0 if the parse process failed
	 */
	public static long parseUtcDateString(String UTCDate) {

		// Null or malformed input gives 0, the same value as the epoch itself.
		try {

			// Created per call because SimpleDateFormat is not thread-safe.
			SimpleDateFormat DF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Reads the text as UTC rather than device time, so "1970-01-01 00:00:10" gives 10000.
			DF.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date result = DF.parse(UTCDate);
			return result.getTime();
		}
		catch(Exception ex) {
			//Parsing failed
			return 0;
		}
	}

	/**
	 * Replaces all newline characters of the input string with <n>-tags.
	 * 
	 * @param string
	 *            The input string
	 * @return The modified string result
	 */
	public static String escapeNewLines(String string) {
		// "\r\n" is replaced first so it becomes one tag, not two: "a\r\nb" gives "a<n>b".
		if(string != null)
			return string.replace("\r\n", LINEBREAK_TAG).replace("\n", LINEBREAK_TAG).replace("\r", LINEBREAK_TAG);
		else
			return null;
	}

	/**
	 * Inverted method for {@link #escapeNewLines(String)}<br>
	 * <br>
	 * This method replaces all <n>-tags with linebreak characters.
	 * 
	 * @param str
	 *            The input string
	 * @return The modified string result
	 */
	public static String unescapeNewLines(String str) {
		if(str != null) {
			// Every tag becomes "\n", so an original "\r\n" or "\r" is not restored.
			return str.replace(LINEBREAK_TAG, "\n");
		}
		else
			return null;
	}

	//Separator tag used in linearized access of parameters.
	final static public String SEPERATOR_MAIN = "<m>";
	final static public String SEPERATOR_SUB = "<s>";
	final static public String SEPERATOR_SUBSUB = "<,>";

	/**
	 * Encodes the specified parameter by escaping all '§', '<' and '>' characters.
	 * 
	 * @param parameter
	 *            Parameter to encode
	 * @return Encoded parameter
	 */
	public static String encodeString(String parameter) {
		// '§' is escaped first so the escapes added next are not escaped again. "a<b" becomes
		// "a§lb". The result holds no '<' or '>', so it cannot contain a separator tag.
		return parameter.replaceAll("§", "§u").replaceAll("<", "§l").replaceAll(">", "§r");
	}

	/**
	 * Decodes the specified parameter by turning the escapes back into '>', '<' and '§'.
	 * 
	 * @param parameter
	 *            Encoded parameter
	 * @return Decoded parameter
	 */
	public static String decodeString(String parameter) {
		// "§u" is replaced last so a '§' it restores does not start another escape.
		return parameter.replaceAll("§r", ">").replaceAll("§l", "<").replaceAll("§u", "§");
	}

}
