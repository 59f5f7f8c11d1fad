/*
 * Gives the device a lasting id and stores the on/off switch for notifications, both as files in
 * the app's private files directory. getUniqueId prefers the SIM serial and saves it to the id
 * file on every call. Without a usable serial, it reuses the saved id, and only when no file
 * exists does it generate and save a new one. Notifications count as on while the marker file is
 * absent, and setNotifyActiv creates or deletes that file.
 */
package com.valdatix.baby.community.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * File based implementation.
 *
 */
public class UniqueIDGenerator {
	private static final String TAG = "COMMON SERVICE";


	public static String getUniqueId(Context context) {

		File uniqueFile = new File(context.getFilesDir().getPath()+"/myuniqueid");

		String telId = getTelId(context);
		if (telId != null) {
			try {
				RandomAccessFile uniqIdFile = new RandomAccessFile(uniqueFile, "rw");
				// Truncating first means a shorter id leaves no trailing bytes from an older one.
				uniqIdFile.setLength(0);
				uniqIdFile.writeBytes(telId);
				uniqIdFile.close();
				// If writing fails, control falls through to the file-based path below.
				return telId;
			} catch (FileNotFoundException e) {
				Log.e(TAG, e.getMessage(), e);
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}



		// no tel available read from file

		try {
			if (uniqueFile.exists()) {
				RandomAccessFile uniqIdFile = new RandomAccessFile(uniqueFile, "r");
				// The id was written without a line break, so readLine returns all of it; an empty
				// file yields null.
				String uid= uniqIdFile.readLine();
				uniqIdFile.close();
				return uid;
			}

			String uniqueID = gen();
			RandomAccessFile uniqIdFile = new RandomAccessFile(uniqueFile, "rw");
			uniqIdFile.setLength(0);
			uniqIdFile.writeBytes(uniqueID);
			uniqIdFile.close();
			return uniqueID;
		} catch (FileNotFoundException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		// Reached only when file access throws, so callers then get an empty id.
		return "";
	}

	/**
	 * Returns the SIM serial number, or null if it is missing or shorter than 5 characters.
	 */
	private static String getTelId(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String telID = tm.getSimSerialNumber();
		if ("".equals(telID) || "null".equals(telID) || telID == null || telID.length() < 5) {
			telID = null;
		}
		return telID;
	}


	/**
	 * Generates an id from the current time and a random function. 
	 */
	private static String gen() {
		// Example: at t = 1000000 ms with random 0.25 the id is round(1000000 + 250000) =
		// "1250000"; results range from t up to just under 2t.
		return   String.valueOf(Math.round(System.currentTimeMillis() + (System.currentTimeMillis() * Math.random() )));
	}


	/**
	 * Notifications are active unless the marker file exists.
	 */
	public static boolean isNotifyActiv(Context context) {

		File notify = new File(context.getFilesDir().getPath()+"/noactivnotify");
		return !notify.exists();
	}
	
	/**
	 * Turns the notification on or off by removing or creating the marker file.
	 */
	public static void setNotifyActiv(Context context, boolean activ) {

		// When the state already matches, the marker file is neither rewritten nor deleted.
		if(activ==isNotifyActiv(context)){
			// already in the requested state -> do nothing
		}else{
			File notify = new File(context.getFilesDir().getPath()+"/noactivnotify");
			if(activ){
				notify.delete();
			}else{
				RandomAccessFile markerFile;
				try {
					markerFile = new RandomAccessFile(notify, "rw");
					markerFile.setLength(0);
					// Only the file's existence is checked; its content is never read.
					markerFile.writeBytes("hereiamthisisme");
					markerFile.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}


	}
}
