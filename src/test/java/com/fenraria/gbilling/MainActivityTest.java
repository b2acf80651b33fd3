/*
 * Robolectric tests call the activity's game-facing methods and check what it sends back, read
 * from log lines under the "Unity" tag, along with its dialogs, toasts, alarms and notifications.
 * Billing binds to a local IInAppBillingService.Stub. The bare Stub cancels every buy and owns
 * nothing. paid() sells any item and owns a given list. Deferred billing work runs only when the
 * main looper is idled, which sent() does before reading.
 */
package com.fenraria.gbilling;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String SKU = "kr.gamegaga.mw.";
	/**
	 * Tokens that the paid store's consumePurchase received, in call order.
	 */
	private final List<String> consumed = new ArrayList<>();

	// A paid store: owns the given skus, one a page.
	private IInAppBillingService.Stub paid(String... owned) {
		return new IInAppBillingService.Stub() {
			// No RESPONSE_CODE is set, so the helper reads 0 and launches this intent.
			public Bundle getBuyIntent(int version, String app, String sku, String type, String payload) {
				Bundle bundle = new Bundle();
				bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("buy"), 0));
				return bundle;
			}

			public Bundle getPurchases(int version, String app, String type, String token) throws RemoteException {
				Bundle bundle = super.getPurchases(version, app, type, token);
				// The token is the page number as text, so page i returns owned[i]; the last page
				// returns null. Example: three skus take calls with tokens null, "1" and "2".
				int page = token == null ? 0 : Integer.parseInt(token);
				bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(json(owned[page]));
				bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add("sig");
				bundle.putString("INAPP_CONTINUATION_TOKEN", page + 1 < owned.length ? "" + (page + 1) : null);
				return bundle;
			}

			public int consumePurchase(int version, String app, String purchaseToken) {
				consumed.add(purchaseToken);
				return 0;
			}
		};
	}

	private static String json(String sku) {
		return "{\"orderId\":\"order-" + sku + "\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\"}";
	}

	/**
	 * The expected message for a completed purchase: JSON, signature, the masked key, order id,
	 * sku and a final field, joined by "{}".
	 */
	private static String finished(String sku, String last) {
		return "LowerAPI.FinishedPurchase(" + json(sku) + "{}sig{}KEY{}order-" + sku + "{}" + sku + "{}" + last + ")";
	}

	private static MainActivity start() {
		return start(new IInAppBillingService.Stub());
	}

	private static MainActivity start(IInAppBillingService.Stub store) {
		// Makes the activity's billing bind deliver this binder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), store);
		return Robolectric.setupActivity(MainActivity.class);
	}

	private static List<String> sent() {
		shadowOf(Looper.getMainLooper()).idle();
		// Text from "MIIB" up to the next brace is masked as KEY, so expectations need not spell
		// it out.
		return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg.replaceAll("MIIB[^{]*", "KEY")).toList();
	}

	@Test
	public void unboundBillingAlertsAndRefusesPurchase() {
		// With the bind refused, setup fails with response 3 and the activity shows that result in
		// an alert. A later purchase gets a different alert instead of reaching the store.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertEquals("Error: Problem setting up in-app billing: Billing service unavailable (response: 3)",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		activity.PurchaseGood(SKU + "01", "");
		assertEquals("提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void queryMacIpAddress() throws Exception {
		var info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress("02:11:22:33:44:55");
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(info);
		MainActivity activity = start();
		// The result is mac and ip joined by "|"; with no ip set, the part after the bar is empty.
		assertEquals("02:11:22:33:44:55|", activity.QueryMacIpAddress());
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23"));
		assertEquals("02:11:22:33:44:55|192.168.1.23", activity.QueryMacIpAddress());
	}

	@Test
	public void backKeyAsksBeforeExit() {
		MainActivity activity = start();
		activity.BackKeyDown();
		sent();
		var dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("정말 나가시겠습니까?", shadowOf(dialog).getMessage());
		assertEquals("종료할게요", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals("좀더 할래요", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
	}

	@Test
	public void unpaidStoreCancelsAndOwnsNothing() {
		MainActivity activity = start();
		// Each refused buy reaches the game as CannelPurchase(1); the empty query sends nothing.
		activity.PurchaseGood(SKU + "01", "");
		activity.QueryPurchase();
		activity.Pay(SKU + "05");
		assertEquals(SKU + "05", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("LowerAPI.CannelPurchase(1)", "MainCamera.Messgae(kr.gamegaga.mw.05)", "LowerAPI.CannelPurchase(1)"), sent());
	}

	@Test
	public void paidStoreFinishesOrCancelsPurchase() {
		MainActivity activity = start(paid());
		activity.PurchaseGood(SKU + "05", "extra");
		// Answers the buy screen with purchase JSON and signature, under whatever request code the
		// activity used.
		var data = new Intent().putExtra("INAPP_PURCHASE_DATA", json(SKU + "05")).putExtra("INAPP_DATA_SIGNATURE", "sig");
		shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, data);
		activity.PurchaseGood(SKU + "01", "extra");
		// RESULT_CANCELED with null data: the helper's 0 becomes 1, so the game hears
		// CannelPurchase(1).
		shadowOf(activity).callOnActivityResult(MainActivity.RC_REQUEST, Activity.RESULT_CANCELED, null);
		assertEquals(List.of(finished(SKU + "05", SKU + "05"), "LowerAPI.CannelPurchase(1)"), sent());
	}

	@Test
	public void queryAndConsumeOwnedPurchases() {
		// Three items over three pages; "other.sku" lacks the prefix and yields no message.
		MainActivity activity = start(paid(SKU + "10", "other.sku", SKU + "05m"));
		activity.QueryPurchase();
		assertEquals(List.of(finished(SKU + "10", "2"), finished(SKU + "05m", "7")), sent());
		// Item 01 isn't owned, so only item 10's token reaches the store, once the looper is
		// idled.
		activity.ConsumeGood(SKU + "01");
		sent();
		activity.ConsumeGood(SKU + "10");
		sent();
		assertEquals(List.of("token-kr.gamegaga.mw.10"), consumed);
	}

	@Test
	public void pushNoticeSchedulesShowsReplacesAndCancels() {
		MainActivity activity = start();
		var alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		// A one-shot RTC alarm about 60 s ahead (2 s tolerance); firing it makes the receiver post
		// the text.
		activity.PushNotice(11, 60, "come back");
		var once = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, once.getType());
		assertEquals(System.currentTimeMillis() + 60000, once.getTriggerAtMs(), 2000);
		alarms.fireAlarm(once);
		sent();
		var notice = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		assertEquals("come back", notice.extras.getString(Notification.EXTRA_TEXT));
		activity.PushNotice(31, 3600, "daily");
		var repeating = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME, repeating.getType());
		assertEquals(3600000, repeating.getIntervalMs());
		// Reusing id 11 replaces its alarm, so the count stays 2.
		activity.PushNotice(11, 90, "again");
		assertEquals(2, alarms.getScheduledAlarms().size());
		activity.CancelNotice(11);
		assertEquals(List.of(repeating), alarms.getScheduledAlarms());
		activity.CancelAllNotice();
		assertEquals(0, alarms.getScheduledAlarms().size());
	}
}

