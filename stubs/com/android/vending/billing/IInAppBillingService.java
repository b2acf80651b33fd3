// Stand-in for Google Play's in-app billing service, API version 3 (not rebuilt): the calls that the
// billing helper makes, answered as a store where nothing is paid. Stub is a local Binder.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {
	default int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
		return 0;
	}

	default Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 1); // the buyer cancels
		return bundle;
	}

	default Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
		Bundle bundle = new Bundle(); // nothing owned
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
		return bundle;
	}

	default int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
		return 8; // item not owned
	}

	class Stub extends Binder implements IInAppBillingService {
		public Stub() {
			attachInterface(this, "IInAppBillingService");
		}

		public static IInAppBillingService asInterface(IBinder binder) {
			return binder == null ? null : (IInAppBillingService) binder.queryLocalInterface("IInAppBillingService");
		}

		public IBinder asBinder() {
			return this;
		}
	}
}
