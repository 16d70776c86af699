/*
 * Records one payment request: a transaction id, a recipient avatar, an amount and a description.
 * It can be written to and read from a Parcel. Two objects are equal when their transaction ids
 * are equal, whatever the other fields hold, so an id picked at creation matches a copy restored
 * from a parcel.
 */
package com.dorretix.mgc.client;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorretix.mgc.AvatarInfo;

import java.io.Serializable;
import java.util.UUID;

public class MoneyTransaction implements Parcelable, Serializable {
	private static final long serialVersionUID = 7418609377975035782L;
	public static final Parcelable.Creator<MoneyTransaction> CREATOR = new Parcelable.Creator<MoneyTransaction>() {
        public MoneyTransaction createFromParcel(Parcel in) {return new MoneyTransaction(in);}
        public MoneyTransaction[] newArray(int size) {return new MoneyTransaction[size];}
    };

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Identity of the payment; every constructor sets it, and equals and the parcel format rely on
	 * it.
	 */
	private UUID transactionId;
	public AvatarInfo recipient;
	public int amount;
	public String description;


	/**
	 * A new request gets a random UUID.
	 */
	public MoneyTransaction() {
		transactionId = UUID.randomUUID();
	}

	public MoneyTransaction(UUID transactionId) {
		this.transactionId = transactionId;
	}

	public MoneyTransaction(AvatarInfo recipient, int amount, String description) {
		// Chains to the no-argument constructor, so this form also gets a fresh random id.
		this();
		this.recipient = recipient;
		this.amount = amount;
		this.description = description;
	}

	public MoneyTransaction(UUID transactionId, AvatarInfo recipient, int amount, String description) {
		this.transactionId = transactionId;
		this.recipient = recipient;
		this.amount = amount;
		this.description = description;
	}

	public UUID getTransactionId() {
		return transactionId;
	}

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (other instanceof MoneyTransaction) {
            // Only the ids are compared, so a copy with a different amount or recipient is still
            // equal.
            return ((MoneyTransaction) other).transactionId.equals(this.transactionId);
        }
        return super.equals(other);
    }

    private MoneyTransaction(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The UUID is written as two longs, which readFromParcel reads back in the same order.
        dest.writeLong(transactionId.getMostSignificantBits());
        dest.writeLong(transactionId.getLeastSignificantBits());
        dest.writeParcelable(recipient, flags);
        dest.writeInt(amount);
        dest.writeString(description);
    }

    private void readFromParcel(Parcel in) {
        this.transactionId = new UUID(in.readLong(), in.readLong());
        // Uses this class's loader to rebuild the nested AvatarInfo written by writeParcelable.
        this.recipient = (AvatarInfo) in.readParcelable(getClass().getClassLoader());
        this.amount = in.readInt();
        this.description = in.readString();
    }
}
