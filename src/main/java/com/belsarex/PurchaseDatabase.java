/*
 * updatePurchase writes the order into history and then recounts that product's PURCHASED rows
 * into purchased, so purchased is always derived from history. The helper creates both tables the
 * first time the database is opened. Callers close() the database when they are done with it.
 */
package com.belsarex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local record of purchases: each order's state, and how many of each item are owned.
 */
public class PurchaseDatabase {
	private static final String DATABASE_NAME = "purchase.db";
	private static final int DATABASE_VERSION = 1;

	private final DatabaseHelper mDatabaseHelper;
	private final SQLiteDatabase mDb;

	public PurchaseDatabase(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
		// The database is opened once here and held until close().
		mDb = mDatabaseHelper.getWritableDatabase();
	}

	public void close() {
		mDatabaseHelper.close();
	}

	/**
	 * Records the order's state and returns how many of the item are now owned, counting the
	 * purchased orders of that item.
	 */
	public synchronized int updatePurchase(String orderId, String productId, Constants.PurchaseState state, long purchaseTime, String developerPayload) {
		ContentValues values = new ContentValues();
		values.put("_id", orderId);
		values.put("product_id", productId);
		values.put("state", state.name());
		values.put("purchase_time", purchaseTime);
		values.put("developer_payload", developerPayload);
		// replace keys on the order id, so an order that is reported again overwrites its own row
		// instead of adding a second one; if it comes back with another state, it stops being
		// counted.
		mDb.replace("history", null, values);

		// Example: orders A and B for one product, both PURCHASED, give a quantity of 2; if A is
		// later stored with a different state, the count drops to 1.
		Cursor cursor = mDb.rawQuery("SELECT COUNT(*) FROM history WHERE product_id = ? AND state = ?",
				new String[] { productId, Constants.PurchaseState.PURCHASED.name() });
		try {
			// COUNT(*) always yields exactly one row, so the result of moveToFirst needs no check.
			cursor.moveToFirst();
			int quantity = cursor.getInt(0);
			values = new ContentValues();
			values.put("_id", productId);
			values.put("quantity", quantity);
			mDb.replace("purchased", null, values);
			return quantity;
		} finally {
			cursor.close();
		}
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// state holds the enum's name, not its ordinal.
			db.execSQL("CREATE TABLE history (_id TEXT PRIMARY KEY, product_id TEXT, state TEXT, purchase_time INTEGER, developer_payload TEXT)");
			db.execSQL("CREATE TABLE purchased (_id TEXT PRIMARY KEY, quantity INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
