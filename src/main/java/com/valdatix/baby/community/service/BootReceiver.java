/*
 * Starts BackgroundService for any broadcast it receives, which sets the first alarm and runs the
 * first poll.
 */
package com.valdatix.baby.community.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {
		System.out.println("ON BOOT COMPLETE");
		Intent pushIntent = new Intent(ctx, BackgroundService.class);
		ctx.startService(pushIntent);
	}

}
