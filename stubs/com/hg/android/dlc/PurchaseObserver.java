// Stand-in for the store's in-app billing: com.hg.android.dlc.PurchaseObserver, the app's billing
// callbacks; purchase state changes arrive through the handler it was built with.
package com.hg.android.dlc;

import android.app.Activity;
import android.os.Handler;

import com.hg.android.dlc.BillingService.RequestPurchase;
import com.hg.android.dlc.BillingService.RestoreTransactions;
import com.hg.android.dlc.Consts.PurchaseState;
import com.hg.android.dlc.Consts.ResponseCode;

public abstract class PurchaseObserver {
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity,
			long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode);

	void postPurchaseStateChange(final PurchaseState purchaseState, final String itemId, final int quantity,
			final long purchaseTime, final String developerPayload) {
		mHandler.post(new Runnable() {
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
			}
		});
	}
}
