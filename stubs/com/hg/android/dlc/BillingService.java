// Stand-in for the store's in-app billing: com.hg.android.dlc.BillingService (+ RequestPurchase,
// RestoreTransactions), the in-app billing v2 flow with no store behind it. Billing is supported;
// every purchase request is answered unpaid (the buyer cancels); a restore reports the items the
// PurchaseDatabase holds. Answers arrive through ResponseHandler on the main looper. Only
// testReportPurchased, for tests, reports an item as bought.
package com.hg.android.dlc;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.hg.android.dlc.Consts.PurchaseState;
import com.hg.android.dlc.Consts.ResponseCode;

import java.util.LinkedHashMap;
import java.util.Map;

public class BillingService {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private Context mContext;

	public static class RequestPurchase {
		public final String mProductId;
		public final String mDeveloperPayload;

		RequestPurchase(String productId, String developerPayload) {
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}
	}

	public static class RestoreTransactions {
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public boolean checkBillingSupported() {
		mHandler.post(new Runnable() {
			public void run() {
				ResponseHandler.checkBillingSupportedResponse(true);
			}
		});
		return true;
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		final RequestPurchase request = new RequestPurchase(productId, developerPayload);
		mHandler.post(new Runnable() {
			public void run() {
				ResponseHandler.responseCodeReceived(request, ResponseCode.RESULT_USER_CANCELED);
			}
		});
		return true;
	}

	public boolean restoreTransactions() {
		mHandler.post(new Runnable() {
			public void run() {
				ResponseHandler.responseCodeReceived(new RestoreTransactions(), ResponseCode.RESULT_OK);
				Map<String, Long> owned = new LinkedHashMap<String, Long>();
				PurchaseDatabase db = new PurchaseDatabase(mContext);
				Cursor cursor = db.queryAllPurchasedItems();
				try {
					while (cursor.moveToNext()) {
						owned.put(cursor.getString(0), cursor.getLong(2));
					}
				} finally {
					cursor.close();
					db.close();
				}
				for (Map.Entry<String, Long> item : owned.entrySet()) {
					ResponseHandler.purchaseResponse(mContext, PurchaseState.PURCHASED, item.getKey(), item.getValue(), null);
				}
			}
		});
		return true;
	}

	public void unbind() {
	}

	/**
	 * For tests only: reports productId as bought through the path of a store purchase (database,
	 * then the observer's onPurchaseStateChange(PURCHASED) on its handler).
	 */
	public static void testReportPurchased(Context context, String productId) {
		ResponseHandler.purchaseResponse(context, PurchaseState.PURCHASED, productId, System.currentTimeMillis(), null);
	}
}
