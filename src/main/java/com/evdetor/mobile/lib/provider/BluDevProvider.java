/*
 * Exposes the blu_devs table as a content provider. Query, insert, update and delete each pass the
 * caller's arguments to the helper's database on that one table and notify observers of the
 * request URI only when rows changed. Each query cursor is registered to watch that URI. The
 * platform runs onCreate before the other calls, so the helper exists when they use it.
 */
package com.evdetor.mobile.lib.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import providers.BaseContentProvider;

import app.database.BluetoothDbHelper;

public class BluDevProvider extends BaseContentProvider {
  private BluetoothDbHelper dbHelper;

  public int delete(Uri uri, String selection, String[] selectionArgs) {
    int rowCount = this.dbHelper.getWritableDatabase().delete("blu_devs", selection, selectionArgs);
    if (rowCount > 0) {
      notifyChange(uri, null);
    }
    return rowCount;
  }

  public String getType(Uri uri) {
    return null;
  }

  public Uri insert(Uri uri, ContentValues values) {
    long rowId = this.dbHelper.getWritableDatabase().insert("blu_devs", null, values);
    // SQLiteDatabase.insert returns -1 on failure, which gives null and no notification. On
    // success the row URI is the request URI with the new id appended.
    if (rowId > 0) {
      Uri rowUri = ContentUris.withAppendedId(uri, rowId);
      notifyChange(uri, null);
      return rowUri;
    }
    return null;
  }

  public boolean onCreate() {
    this.dbHelper = new BluetoothDbHelper(getContext());
    return true;
  }

  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    Cursor cursor = this.dbHelper.getReadableDatabase().query("blu_devs", projection, selection, selectionArgs, null, null, sortOrder);
    if (cursor != null) {
      watchCursor(cursor, uri);
    }
    return cursor;
  }

  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    int rowCount = this.dbHelper.getWritableDatabase().update("blu_devs", values, selection, selectionArgs);
    if (rowCount > 0) {
      notifyChange(uri, null);
    }
    return rowCount;
  }
}
