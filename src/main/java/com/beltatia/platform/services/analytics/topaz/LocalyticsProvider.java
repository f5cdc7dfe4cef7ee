/*
 * Keeps one database helper per app key, cached in a static map, each on its own file named
 * DATABASE_NAME_PREFIX plus the app key. The file is opened, and on first use its two tables
 * created, only when query, insert or delete first asks for a database.
 */
package com.beltatia.platform.services.analytics.topaz;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * The SQLite database of one app key: its install uuid (api_keys) and the rows not yet uploaded
 * (upload_blobs). One instance per app key.
 */
public final class LocalyticsProvider {
  static final String DATABASE_NAME_PREFIX = "com.beltatia.topaz.";
  private static final int DATABASE_VERSION = 1;

  static final String TABLE_API_KEYS = "api_keys";
  static final String TABLE_UPLOAD_BLOBS = "upload_blobs";
  static final String COLUMN_ID = "_id";
  static final String COLUMN_API_KEY = "api_key";
  static final String COLUMN_UUID = "uuid";
  static final String COLUMN_CREATED_TIME = "created_time";
  static final String COLUMN_PAYLOAD = "payload";

  /**
   * Read and written only inside the synchronized getInstance; entries are never removed, so each
   * app key keeps its instance for the life of the process.
   */
  private static final Map<String, LocalyticsProvider> instances = new HashMap<>();

  private final SQLiteOpenHelper helper;

  private LocalyticsProvider(Context context, String appKey) {
    helper = new SQLiteOpenHelper(context.getApplicationContext(), DATABASE_NAME_PREFIX + appKey, null, DATABASE_VERSION) {
      @Override
      public void onCreate(SQLiteDatabase db) {
        // api_key is UNIQUE, so inserting a second row for the same key fails, and insertOrThrow
        // turns that into an exception.
        db.execSQL("CREATE TABLE api_keys (_id INTEGER PRIMARY KEY AUTOINCREMENT, api_key TEXT UNIQUE NOT NULL, uuid TEXT NOT NULL, created_time INTEGER NOT NULL)");
        // AUTOINCREMENT keeps ids from being reused, so ids grow in insert order; the upload
        // relies on this to delete up to a known id.
        db.execSQL("CREATE TABLE upload_blobs (_id INTEGER PRIMARY KEY AUTOINCREMENT, payload TEXT NOT NULL)");
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      }
    };
  }

  public static synchronized LocalyticsProvider getInstance(Context context, String appKey) {
    LocalyticsProvider provider = instances.get(appKey);
    if (provider == null) {
      provider = new LocalyticsProvider(context, appKey);
      // Only the context of the first call for an app key is used; contexts passed in later calls
      // are ignored.
      instances.put(appKey, provider);
    }
    return provider;
  }

  public Cursor query(String table, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return helper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
  }

  public long insert(String table, ContentValues values) {
    // insertOrThrow throws on failure instead of returning -1, so a failed store reaches the
    // caller as an exception.
    return helper.getWritableDatabase().insertOrThrow(table, null, values);
  }

  public int delete(String table, String selection, String[] selectionArgs) {
    // Returns the number of rows deleted.
    return helper.getWritableDatabase().delete(table, selection, selectionArgs);
  }
}
