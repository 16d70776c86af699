/*
 * Extends a license mode with an optional display title and description, and turns its year, month
 * and day counts into readable duration text built from localized string resources.
 */
package com.dorretix.mgc.client;

import android.content.Context;

import com.dorretix.mgc.LicenseMode;
import com.dorretix.mgc.R;

public class ExtendedLicenseMode extends LicenseMode {
	
	public String title = null;
	public String description = null;
	
	public ExtendedLicenseMode(final int productId, final String title, final int durationYears, final int durationMonths, final int durationDays, final int price) {
		super(productId, title, durationYears, durationMonths, durationDays, price);
	}
	
	public ExtendedLicenseMode(final LicenseMode licenseMode) {
		super(licenseMode);
	}
	
	public ExtendedLicenseMode(final LicenseMode licenseMode, final String title, final String description) {
		super(licenseMode);
		this.title = title;
		this.description = description;
	}
	
	/**
	 * Builds the text part by part, skipping any count that is zero or less and joining parts with
	 * the localized "and" word; the singular word is used only for a count of exactly one. For 1
	 * year, 0 months and 3 days the result is "1 " + year + " " + and + " 3 " + days. When all
	 * three counts are zero the result is an empty string.
	 */
	public String getDurationString(final Context context) {
		String result = "";
		if (durationYears > 0) {
			result += Integer.toString(durationYears) + " ";
			if (durationYears == 1) result += context.getString(R.string.common_durationYear);
			else result += context.getString(R.string.common_durationYears);
		}
		if (durationMonths > 0) {
			if (result.length() > 0) result += " " + context.getString(R.string.common_and) + " ";
			result += Integer.toString(durationMonths) + " ";
			if (durationMonths == 1) result += context.getString(R.string.common_durationMonth);
			else result += context.getString(R.string.common_durationMonths);
		}
		if (durationDays > 0) {
			if (result.length() > 0) result += " " + context.getString(R.string.common_and) + " ";
			result += Integer.toString(durationDays) + " ";
			if (durationDays == 1) result += context.getString(R.string.common_durationDay);
			else result += context.getString(R.string.common_durationDays);
		}
		return result;
	}
}
