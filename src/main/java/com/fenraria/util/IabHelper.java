/*
 * Puts the Play in-app billing service (API 3, item type "inapp") behind callback methods.
 * startSetup binds the service and reports whether billing is supported; the other calls use the
 * bound mService. Purchases, inventory queries and consumes share one busy flag: starting one
 * throws if another is still pending. Inventory and consume run later on mHandler, while a
 * purchase stays pending until the hosting activity forwards its result to handleActivityResult.
 * Each outcome reaches the caller as an IabResult, with 6 for a remote or parse failure.
 */
package com.fenraria.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

// Google Play in-app billing, API version 3. Responses: 0 ok, 1 cancelled, 3 unavailable, 6 error.
public class IabHelper {
	private final Context mContext;
	/**
	 * Bound to the looper of the thread that builds the helper; posted work, and so those
	 * listeners, run there after the calling method has returned.
	 */
	private final Handler mHandler = new Handler();
	private IInAppBillingService mService;
	private boolean mAsyncInProgress;
	/**
	 * Request code and listener of the purchase awaiting handleActivityResult; the listener is
	 * null when no purchase is pending.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context context, String base64PublicKey) {
		mContext = context.getApplicationContext();
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		ServiceConnection connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
				} catch (RemoteException e) {
					response = 6;
				}
				listener.onIabSetupFinished(new IabResult(response, "Billing v3 support"));
			}

			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// A refused bind brings no connection callback, so setup fails at once with 3; otherwise
		// the listener is called from onServiceConnected.
		if (!mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable"));
		}
	}

	/**
	 * Public so a caller can clear the busy state itself, for example when a purchase result never
	 * comes back.
	 */
	public void flagEndAsync() {
		mAsyncInProgress = false;
	}

	private void flagStartAsync() {
		if (mAsyncInProgress) {
			throw new IllegalStateException("Billing operation in progress");
		}
		mAsyncInProgress = true;
	}

	/**
	 * On response 0 the buy screen starts and the flag stays set until the result arrives. Any
	 * other response, or a remote or send failure (6), clears the flag and reports at once with a
	 * null purchase.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		flagStartAsync();
		int response;
		try {
			Bundle buy = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", extraData);
			// A missing RESPONSE_CODE reads as 0, so a bundle holding only BUY_INTENT counts as
			// success.
			response = buy.getInt("RESPONSE_CODE");
			if (response == 0) {
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
				activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (RemoteException | IntentSender.SendIntentException e) {
			response = 6;
		}
		flagEndAsync();
		listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
	}

	/**
	 * Returns false without touching anything when no purchase is pending or the code isn't its
	 * code; otherwise it clears the pending state and calls the listener exactly once.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		if (requestCode != mRequestCode || listener == null) {
			return false;
		}
		mPurchaseListener = null;
		flagEndAsync();
		// Null data or a missing code reads as 0, and the result code then decides. For example,
		// RESULT_CANCELED with null data gives 0, then 1 below; RESULT_OK without purchase data
		// ends as 6.
		int response = data == null ? 0 : data.getIntExtra("RESPONSE_CODE", 0);
		if (resultCode == Activity.RESULT_OK && response == 0 && data != null && data.hasExtra("INAPP_PURCHASE_DATA")) {
			try {
				Purchase purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
				listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
				return true;
			} catch (JSONException e) {
				response = 6;
			}
		} else if (response == 0) {
			response = resultCode == Activity.RESULT_CANCELED ? 1 : 6;
		}
		listener.onIabPurchaseFinished(new IabResult(response, "Purchase failed, result code " + resultCode), null);
		return true;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		flagStartAsync();
		// The listener never fires inside this call; it runs on a later turn of mHandler's looper.
		mHandler.post(() -> {
			Inventory inventory = new Inventory();
			int response;
			String continuationToken = null;
			try {
				// Pages through owned items. Each reply's continuation token is passed to the next
				// call, and a null token ends the loop. On a non-zero code the loop stops, and the
				// listener gets that code with the pages already collected.
				do {
					Bundle owned = mService.getPurchases(3, mContext.getPackageName(), "inapp", continuationToken);
					response = owned.getInt("RESPONSE_CODE");
					if (response != 0) {
						break;
					}
					ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					// Purchases and signatures are paired by index. A later item with the same sku
					// replaces an earlier one in the inventory.
					for (int i = 0; i < purchases.size(); i++) {
						inventory.addPurchase(new Purchase(purchases.get(i), signatures.get(i)));
					}
					continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
				} while (continuationToken != null);
			} catch (RemoteException | JSONException e) {
				response = 6;
			}
			flagEndAsync();
			listener.onQueryInventoryFinished(new IabResult(response, "Inventory refresh"), inventory);
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		flagStartAsync();
		mHandler.post(() -> {
			int response;
			try {
				// The service's code is passed through unchanged; only a remote failure becomes 6.
				response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
			} catch (RemoteException e) {
				response = 6;
			}
			flagEndAsync();
			listener.onConsumeFinished(purchase, new IabResult(response, "Consume of " + purchase.getSku()));
		});
	}
}
