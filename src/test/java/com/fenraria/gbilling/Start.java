/*
 * Runs the activity through one session in the order a game calls it, and prints what each step
 * leaves behind instead of asserting. The purchase and the query meet a store that cancels buys
 * and owns nothing. The notice alarm is fired and its notification's extras are printed, then the
 * mac/ip string and the back-key dialog's message.
 */
package com.fenraria.gbilling;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

// The start: MainActivity on Robolectric with the unpaid billing stand-in, called as the game calls it.
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), new IInAppBillingService.Stub());
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		activity.PurchaseGood("kr.gamegaga.mw.01", "extra");
		activity.QueryPurchase();
		activity.PushNotice(11, 60, "Come back and play!");
		var alarms = shadowOf(app.getSystemService(AlarmManager.class));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		// Idling lets posted work finish before the notifications are read.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Notice: " + shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0).extras);
		System.out.println("QueryMacIpAddress: " + activity.QueryMacIpAddress());
		activity.BackKeyDown();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The hook runs at JVM shutdown, so this line still prints if ExitGame ends the process.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> System.err.println("ExitGame: finishing " + activity.isFinishing() + ", process ended")));
		activity.ExitGame();
	}
}
