// Stand-in for the store's in-app billing: com.hg.android.dlc.ResponseHandler, which passes the
// store's answers to the registered PurchaseObserver and records purchases in the PurchaseDatabase.
package com.hg.android.dlc;

import android.content.Context;

import com.hg.android.dlc.BillingService.RequestPurchase;
import com.hg.android.dlc.BillingService.RestoreTransactions;
import com.hg.android.dlc.Consts.PurchaseState;
import com.hg.android.dlc.Consts.ResponseCode;

public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		sPurchaseObserver = null;
	}

	private static synchronized PurchaseObserver observer() {
		return sPurchaseObserver;
	}

	static void checkBillingSupportedResponse(boolean supported) {
		PurchaseObserver observer = observer();
		if (observer != null) {
			observer.onBillingSupported(supported);
		}
	}

	static void responseCodeReceived(RequestPurchase request, ResponseCode responseCode) {
		PurchaseObserver observer = observer();
		if (observer != null) {
			observer.onRequestPurchaseResponse(request, responseCode);
		}
	}

	static void responseCodeReceived(RestoreTransactions request, ResponseCode responseCode) {
		PurchaseObserver observer = observer();
		if (observer != null) {
			observer.onRestoreTransactionsResponse(request, responseCode);
		}
	}

	/** Records the purchase state in the database, then tells the observer through its handler. */
	static void purchaseResponse(Context context, PurchaseState purchaseState, String productId,
			long purchaseTime, String developerPayload) {
		PurchaseDatabase db = new PurchaseDatabase(context);
		int quantity;
		try {
			quantity = db.updatePurchase(productId, purchaseState, purchaseTime);
		} finally {
			db.close();
		}
		PurchaseObserver observer = observer();
		if (observer != null) {
			observer.postPurchaseStateChange(purchaseState, productId, quantity, purchaseTime, developerPayload);
		}
	}
}
