package com.lordevik.shake.bbshake.shop;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Purchase receipts not yet confirmed by the server: one row per receipt, the signature as key and
 * the signed purchase JSON as value.
 */
public class PurchaseDatabase {
	private static final String DATABASE_NAME = "purchase.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "purchased";

	/** Number of rows read by the last getAllValue(). */
	public int purchasedCount;

	private final DatabaseHelper mHelper;
	private final SQLiteDatabase mDb;

	public PurchaseDatabase(Context context) {
		mHelper = new DatabaseHelper(context);
		mDb = mHelper.getWritableDatabase();
	}

	/** Stores a receipt, replacing a row with the same signature. */
	public void insertValue(String signature, String signedData) {
		ContentValues values = new ContentValues();
		values.put("signature", signature);
		values.put("signed_data", signedData);
		mDb.replace(TABLE, null, values);
	}

	/** All receipts in insertion order, each as a map with "key" (signature) and "value" (signed JSON). */
	public ArrayList<HashMap<String, String>> getAllValue() {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		Cursor cursor = mDb.query(TABLE, new String[] { "signature", "signed_data" }, null, null, null,
				null, "rowid");
		try {
			while (cursor.moveToNext()) {
				HashMap<String, String> row = new HashMap<String, String>();
				row.put("key", cursor.getString(0));
				row.put("value", cursor.getString(1));
				list.add(row);
			}
		} finally {
			cursor.close();
		}
		purchasedCount = list.size();
		return list;
	}

	public void deleteValue(String signature) {
		mDb.delete(TABLE, "signature=?", new String[] { signature });
	}

	public void close() {
		mHelper.close();
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (signature TEXT PRIMARY KEY, signed_data TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
