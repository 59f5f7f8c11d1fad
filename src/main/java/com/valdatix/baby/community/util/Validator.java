/*
 * Checks a day.month.year string and returns it normalised, or null if it is not a valid date. The
 * input must be 8 to 10 characters long and split into exactly three dot-separated integers, and a
 * year below 100 is moved into the 2000s. A non-lenient UTC calendar rejects impossible dates. For
 * example, "05.03.24" becomes "5.3.2024", without leading zeros.
 */
package com.valdatix.baby.community.util;

import android.content.Context;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Checks whether the input is a date and returns it normalized.
 *
 */
public class Validator {

	public static String validateDate(Context ctx, String text) {
		String rtn = null;
		// Length limits reject short forms: "5.3.24" has 6 characters and returns null.
		if (text.length() < 8 || text.length() > 10) {
			return rtn;
		}

		StringTokenizer st = new StringTokenizer(text, ".");
		if (st.countTokens() == 3) {
			try {
				int day = Integer.parseInt(st.nextToken());// Calendar.MONTH
				// anders zählt es los
				int month = Integer.parseInt(st.nextToken());
				int year = Integer.parseInt(st.nextToken());

				if (year < 100) {
					// Years 0 to 99 become 2000 to 2099.
					year = year + 2000;
				}

				GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
				c.setLenient(false);
				c.set(Calendar.DAY_OF_MONTH, day);
				// Calendar months count from 0, hence month - 1.
				c.set(Calendar.MONTH, month - 1);
				c.set(Calendar.YEAR, year);
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.set(Calendar.MINUTE, 0);
				c.set(Calendar.SECOND, 1);

				// The get calls make the non-lenient calendar check its fields, so a day of 32 or
				// 31.02 throws IllegalArgumentException here and rtn stays null;
				// NumberFormatException from parseInt is caught the same way.
				rtn = c.get(Calendar.DAY_OF_MONTH) + "." + (c.get(Calendar.MONTH) + 1) + "." + c.get(Calendar.YEAR);

			} catch (IllegalArgumentException e) {
			}
		}
		return rtn;
	}

}
