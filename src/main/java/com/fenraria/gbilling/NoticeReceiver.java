/*
 * Turns a broadcast carrying a "msg" extra into a notification titled with the app's label, which
 * tapping clears.
 */
package com.fenraria.gbilling;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Objects;

// Shows the push notice that MainActivity's alarm carries.
public class NoticeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String msg = intent.getStringExtra("msg");
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(msg)
				.setAutoCancel(true)
				.build();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The id is the text's hash (0 when msg is null), so a later notice with the same text
		// replaces the earlier one instead of stacking.
		manager.notify(Objects.hashCode(msg), notification);
	}
}
