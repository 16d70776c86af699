/*
 * Holds one chat line: sender id and name, text, chat type, timestamp, plus time strings formatted
 * once when it is built. Messages of the same sender and type that arrive within 30 seconds of the
 * first can be merged into one entry, up to 10 parts. A message that starts with /me can be
 * rewritten as an emote with the sender's name. The object can be written to and read from a
 * Parcel, with the two parcel methods keeping the same field order.
 */
package com.dorretix.mgc.client;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorretix.mgc.AvatarInfo;
import com.dorretix.utils.UUIDTools;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.UUID;

public class Message implements Parcelable, Serializable {
	private static final long serialVersionUID = -1101579183325753615L;
	/**
	 * Merge limits used by addSubsequentMessage: at most 10 parts, a length check of 500
	 * characters, and a 30 000 ms window.
	 */
	private static final byte MAX_PARTS_PER_MESSAGE = 10;
	private static final int MAX_CHARS_PER_MESSAGE = 500;
	private static final long MAX_SUBSEQUENT_MSG_DELAY = 30*1000;
	private static final DateFormat dateFormatTimeOnly = DateFormat.getTimeInstance(DateFormat.SHORT);
	private static final DateFormat dateFormatDateTime = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	public static final Parcelable.Creator<Message> CREATOR
			= new Parcelable.Creator<Message>() {
		public Message createFromParcel(Parcel pc) {
			return new Message(pc);
		}
		
		public Message[] newArray(int size) {
			return new Message[size];
		}
	};
	
	public UUID uuid; // user UUID who send the message
	public String name; // user's name who send the message
	public String message; 
	public long time; // time the message was received or created by this device
	public int chatType; // chat type of the message
	public String timeOnlyString; // only time part
	public String dateTimeString; // date and time (depending on "time" but returned in String for higher performance)
	/**
	 * Neither distance nor elevation is written to the parcel, so a copy read from a parcel has
	 * the initial values.
	 */
	public int distance = Integer.MIN_VALUE;
	public int elevation = 0;
	
	/**
	 * Starts at 1 and grows by one with each merged message.
	 */
	public byte parts = 1; // how many messages have been combined to a big message?
	
	// convenience initialization, without time. will be used as current time
	public Message(UUID uuid, String name, String message)
	{
		// Messages built without a type get chat type 1.
		this(uuid, name, message, 1);
	}
	
	public Message(UUID uuid, String name, String message, int type)
	{
		this(uuid, name, message, type, System.currentTimeMillis());
	}
	
	public Message(UUID uuid, String name, String message, long time)
	{
		this(uuid, name, message, 1, time);
	}
	
	public Message(UUID uuid, String name, String message, int type, long time)
	{
		super();
		this.uuid = uuid;
		this.name = name;
		this.message = message;
		this.chatType = type;
		this.time = time;
		// Both strings come from time only here; assigning time later leaves them unchanged.
		this.timeOnlyString = dateFormatTimeOnly.format(new Date(this.time));
		this.dateTimeString = dateFormatDateTime.format(new Date(this.time));
	}
	
	private Message(Parcel source) {
		readFromParcel(source);
	}

	/*
	 * Returns true if the message has been successfully added to this object
	 */
	public boolean addSubsequentMessage(Message other) {
		// The window starts at this message's time, not the last merged one: with time 1000,
		// another message at 30999 merges but one at 31000 doesn't. The length is checked before
		// appending, so the merged text can go past 500 characters.
		if (other.uuid.equals(this.uuid)
				&& this.time+MAX_SUBSEQUENT_MSG_DELAY > other.time
				&& this.chatType == other.chatType
				&& this.parts < MAX_PARTS_PER_MESSAGE
				&& this.message.length() < MAX_CHARS_PER_MESSAGE) {
			// Merged lines are joined with a newline; time stays that of the first message.
			this.message = this.message+"\n"+other.message;
			this.parts++;
			return true;
		}
		return false;
	}
	
	/*
	 * Will return true and reformat this.message if this is a /me emote 
	 */
	public boolean parseAndReformatMeEmote() {
		// matches() needs the whole text to match and "." doesn't match a newline, so a message
		// with a line break after the emote text isn't rewritten.
		if (this.message.matches("^\\s*/me\\s+.+")) {
			// The sender name is passed through AvatarInfo.getName() so the emote uses that form
			// of the name.
			AvatarInfo info = new AvatarInfo(UUIDTools.UUID_ZERO, this.name);
			// After trimming, the "/me" prefix and the whitespace after it are replaced, so "  /me
			// waves" becomes the formatted name followed by " waves".
			this.message = this.message.trim().replaceAll("^\\s*/me\\s+", info.getName()+" ");
			return true;
		}
		return false;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null) return false;
		if (o instanceof Message) {
			Message other = (Message) o;
			// Equality uses sender id, name, text, chat type and time; parts and the formatted
			// strings are not compared.
			return (other.uuid.equals(this.uuid) && other.name.equals(this.name)
					&& other.message.equals(this.message) && other.chatType == this.chatType
					&& other.time == this.time);
		}
		return super.equals(o);
	}

	public void readFromParcel(Parcel source) {
		// A leading int flag tells whether a UUID follows; the read order must match writeToParcel
		// exactly.
		if (source.readInt() != 0) {
			this.uuid = new UUID(source.readLong(), source.readLong());
		}
		this.name = source.readString();
		this.message = source.readString();
		this.chatType = source.readInt();
		this.time = source.readLong();
		this.timeOnlyString = source.readString();
		this.dateTimeString = source.readString();
		this.parts = source.readByte();
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		if (uuid == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeLong(uuid.getMostSignificantBits());
			dest.writeLong(uuid.getLeastSignificantBits());
		}
		dest.writeString(name);
		dest.writeString(message);
		dest.writeInt(chatType);
		dest.writeLong(time);
		dest.writeString(timeOnlyString);
		dest.writeString(dateTimeString);
		dest.writeByte(parts);
	}
	
	public static class ByTimestamp implements Comparator<Message> {

		@Override
		public int compare(Message lhs, Message rhs) {
			// The long difference is clamped to the int range so that its sign survives the cast:
			// a gap of 3 000 000 000 ms returns Integer.MAX_VALUE, not a wrapped negative number.
			long diff = lhs.time-rhs.time;
			if (diff > Integer.MAX_VALUE) {
				diff = Integer.MAX_VALUE;
			}
			if (diff < Integer.MIN_VALUE) {
				diff = Integer.MIN_VALUE;
			}
			return (int) diff;
		}
		
	}
}
