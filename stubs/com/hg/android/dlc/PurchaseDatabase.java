// Stand-in for the store's in-app billing: com.hg.android.dlc.PurchaseDatabase, the owned items
// kept in SQLite (table "purchased": _id = product id, quantity, purchase_time).
package com.hg.android.dlc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.hg.android.dlc.Consts.PurchaseState;

public class PurchaseDatabase {
	private static final String DATABASE_NAME = "purchase.db";
	private static final int DATABASE_VERSION = 1;
	private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";
	static final String PURCHASED_PRODUCT_ID_COL = "_id";
	static final String PURCHASED_QUANTITY_COL = "quantity";
	static final String PURCHASED_TIME_COL = "purchase_time";
	private static final String[] PURCHASED_COLUMNS = {
		PURCHASED_PRODUCT_ID_COL, PURCHASED_QUANTITY_COL, PURCHASED_TIME_COL
	};

	private final DatabaseHelper mDatabaseHelper;
	private final SQLiteDatabase mDb;

	public PurchaseDatabase(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
		mDb = mDatabaseHelper.getWritableDatabase();
	}

	public void close() {
		mDatabaseHelper.close();
	}

	public Cursor queryAllPurchasedItems() {
		return mDb.query(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_COLUMNS, null, null, null, null, null);
	}

	/** Items are owned once (quantity 1) or not at all; returns the quantity now owned. */
	int updatePurchase(String productId, PurchaseState purchaseState, long purchaseTime) {
		String[] id = { productId };
		if (purchaseState == PurchaseState.PURCHASED) {
			ContentValues values = new ContentValues();
			values.put(PURCHASED_PRODUCT_ID_COL, productId);
			values.put(PURCHASED_QUANTITY_COL, 1);
			values.put(PURCHASED_TIME_COL, purchaseTime);
			mDb.insertWithOnConflict(PURCHASED_ITEMS_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} else if (purchaseState == PurchaseState.REFUNDED) {
			mDb.delete(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_PRODUCT_ID_COL + "=?", id);
		}
		return (int) DatabaseUtils.queryNumEntries(mDb, PURCHASED_ITEMS_TABLE_NAME, PURCHASED_PRODUCT_ID_COL + "=?", id);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + "(" + PURCHASED_PRODUCT_ID_COL
					+ " TEXT PRIMARY KEY, " + PURCHASED_QUANTITY_COL + " INTEGER, " + PURCHASED_TIME_COL + " INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
