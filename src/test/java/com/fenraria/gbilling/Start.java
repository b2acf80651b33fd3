package com.fenraria.gbilling;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAlarmManager;

// The start: Robolectric hosts MainActivity with Google Play's billing service bound to the unpaid
// stand-in, and makes the calls that the game's scripts make. What reaches the Unity stand-in is
// logged under the tag "Unity"; dialogs and notices are printed here.
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "InAppBillingService"), new IInAppBillingService.Stub());
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		idle();
		activity.PurchaseGood("kr.gamegaga.mw.01", "extra");
		activity.QueryPurchase();
		activity.ConsumeGood("kr.gamegaga.mw.01");
		idle();
		activity.PushNotice(11, 60, "Come back and play!");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		idle();
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			System.out.println("Notice: " + n.extras.get(Notification.EXTRA_TITLE) + ": " + n.extras.get(Notification.EXTRA_TEXT));
		}
		System.out.println("QueryMacIpAddress: " + activity.QueryMacIpAddress());
		activity.BackKeyDown();
		idle();
		System.out.println("Dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> out.println("ExitGame: finishing " + activity.isFinishing() + ", process ended")));
		activity.ExitGame();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
