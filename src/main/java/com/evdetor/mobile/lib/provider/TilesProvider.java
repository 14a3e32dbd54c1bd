/*
 * Serves the map tile table through a content provider. Beside plain query, insert, update and
 * delete, call dispatches named operations. These look up or insert tile stubs while raising a
 * per-tile keep counter, lower that counter for row ids, update or insert one tile's data, and
 * close or rebuild the database helper. The bulk operations each run in one transaction and, given
 * a progress tag, enqueue progress jobs. onCreate first moves tile database files from the default
 * database directory to the helper's location.
 */
package com.evdetor.mobile.lib.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import providers.Authorities;
import providers.BaseContentProvider;

import com.evdetor.mobile.lib.model.TileStub;
import com.evdetor.mobile.lib.util.CacheDirs;

import app.database.MapTileDatabaseHelper;

import app.main.RWAppHelper;

import app.provider.TilesContract;

import app.jobs2.OperationJob;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TilesProvider extends BaseContentProvider {
  /**
   * The keep counter is changed in place by SQL: the prefixes add ' + 1' or ' - 1' and a WHERE
   * clause, so a row with keep 3 becomes 4 or 2 without being read.
   */
  private static final String baseUpdateSql = "UPDATE " + TilesContract.table + " SET " + TilesContract.columnKeep + " = " + TilesContract.columnKeep;
  private static final String incrementUpdatePrefix = baseUpdateSql + " + 1 WHERE ";
  private static final String decrementUpdatePrefix = baseUpdateSql + " - 1 WHERE ";
  /**
   * Binds x, y, z, t in that order. In the lookup they are positions 1 to 4; after the three SET
   * values of the tile update they are 4 to 7.
   */
  private static final String tileKeyWhereClause = TilesContract.columnX + " = ? AND " + TilesContract.columnY + " = ? " +
      "AND " + TilesContract.columnZ + " = ? AND " + TilesContract.columnT + " = ?;";
  private static final String insertIntoPrefix = "INSERT INTO " + TilesContract.table;
  private static final String tileKeyColumns = TilesContract.columnX + "," +
      TilesContract.columnY + "," + TilesContract.columnZ + "," + TilesContract.columnT;
  private static final String insertTileSql = insertIntoPrefix +
      "(" + tileKeyColumns + "," + TilesContract.columnKeep + "," +
      TilesContract.columnTimestamp + "," + TilesContract.columnEtag + ") VALUES (?,?,?,?,?,?,?);";
  /**
   * Id and etag come back as one string joined by '-', with a null etag as '', so a single
   * simpleQueryForString yields both; id 42 without etag gives '42-'.
   */
  private static final String selectTileIdSql = "SELECT _id|| '-' || IFNULL(" + TilesContract.columnEtag + ", '') FROM " +
      TilesContract.table + " WHERE " + tileKeyWhereClause;
  private static final String updateTileSqlPrefix = "UPDATE " + TilesContract.table + " SET " +
      TilesContract.columnEtag + " = ?, " +
      TilesContract.columnTimestamp + " = ?, " + TilesContract.columnData + " = ? WHERE ";
  private static final String insertTileWithoutIdSql = insertIntoPrefix +
      "(" + tileKeyColumns + "," +
      TilesContract.columnTimestamp + "," + TilesContract.columnEtag +
      "," + TilesContract.columnData + ") VALUES (?,?,?,?,?,?,?);";

  private MapTileDatabaseHelper dbHelper;
  private UriMatcher uriMatcher;


  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    // Only increment and decrement return a bundle; the other names, and any unknown name, return
    // null.
    switch (method) {
      case "close":
        dbHelper.getWritableDatabase().close();
        break;
      case "reload":
        dbHelper = new MapTileDatabaseHelper(getContext());
        break;
      case "increment":
        return bulkUpsertStubs(extras);
      case "decrement":
        return deleteByIds(extras);
      case "upsert":
        upsertTile(extras);
        break;
    }
    return null;
  }

  /**
   * Lowers the keep counter by one for each id in 'ids' and returns the summed changed-row count
   * as 'rowCount'; rows are not removed. A null or empty array skips the transaction and progress
   * and returns 0.
   */
  private Bundle deleteByIds(Bundle extras) {
    SQLiteDatabase db = this.dbHelper.getWritableDatabase();
    long[] ids = extras.getLongArray("ids");
    String progressTag = extras.getString("progressTag", null);
    int rows = 0;
    if (ids != null && ids.length > 0) {
      db.beginTransaction();
      SQLiteStatement update = db.compileStatement(decrementUpdatePrefix + "_id = ?;");
      int total = ids.length;
      int index = 0;
      for (long id : ids) {
        // Progress is sent before every hundredth item: 250 ids report 0, 0.4 and 0.8, then 1
        // after the loop.
        if (index % 100 == 0) {
          reportProgress(progressTag, "decrement", ((float) index) / ((float) total));
        }
        index += 1;

        update.bindLong(1, id);
        rows += update.executeUpdateDelete();
      }
      update.close();
      // Marking success before endTransaction commits every change together; ending without it
      // rolls them back.
      db.setTransactionSuccessful();
      db.endTransaction();
      reportProgress(progressTag, "decrement", 1f);
    }

    Bundle ret = new Bundle(1);
    ret.putInt("rowCount", rows);
    return ret;
  }

  /**
   * For each stub in 'stubs', finds the row by x, y, z, t. A found row gets its keep raised, and
   * its id and stored etag are copied into the stub. Otherwise a row is inserted with keep 1 and
   * the new id goes into the stub. The same list returns under 'stubs'.
   */
  private Bundle bulkUpsertStubs(Bundle extras) {
    SQLiteDatabase db = this.dbHelper.getWritableDatabase();
    List<TileStub> jTiles = extras.getParcelableArrayList("stubs");
    String progressTag = extras.getString("progressTag", null);

    // One transaction spans the loop, so a key repeated later in the list finds the row inserted
    // for its first occurrence and takes the increment branch.
    db.beginTransaction();

    SQLiteStatement select = db.compileStatement(selectTileIdSql);
    SQLiteStatement insert = db.compileStatement(insertTileSql);
    SQLiteStatement append = db.compileStatement(incrementUpdatePrefix + "_id = ?;");

    int total = jTiles.size();
    int index = 0;
    for (TileStub stub : jTiles) {
      if (index % 100 == 0) {
        reportProgress(progressTag, "increment", ((float) index) / ((float) total));
      }
      index += 1;

      select.bindLong(1, stub.x);
      select.bindLong(2, stub.y);
      select.bindLong(3, stub.z);
      select.bindLong(4, stub.t);

      // -1 means not found; it stays so when SQLiteDoneException signals no matching row.
      long tileId = -1;
      String etag = null;
      try {
        String result = select.simpleQueryForString();
        if (result != null) {
          // the etag itself may contain '-', so only split off the id
          String[] parts = result.split("-", 2);
          // For '42-abc-1' this gives id 42 and etag 'abc-1'; an empty part means the stored etag
          // was null.
          tileId = Long.parseLong(parts[0]);
          stub._id = tileId;
          stub.etag = parts[1].isEmpty() ? null : parts[1];
        }
      } catch (SQLiteDoneException e) {
        // no result
      }

      if (tileId == -1) {
        insert.bindLong(1, stub.x);
        insert.bindLong(2, stub.y);
        insert.bindLong(3, stub.z);
        insert.bindLong(4, stub.t);
        insert.bindLong(5, 1);
        // Timestamps are stored in 100 ms units (milliseconds divided by 100), as in upsertTile.
        insert.bindLong(6, System.currentTimeMillis() / 100);

        etag = stub.etag;
        if (etag != null) {
          insert.bindString(7, etag);
        } else {
          insert.bindNull(7);
        }
        stub._id = insert.executeInsert();
      } else {
        append.bindLong(1, tileId);
        append.executeUpdateDelete();
      }
    }

    select.close();
    insert.close();
    append.close();
    db.setTransactionSuccessful();
    db.endTransaction();
    reportProgress(progressTag, "increment", 1f);
    Bundle ret = new Bundle(1);
    ret.putParcelableArrayList("stubs", (ArrayList<? extends Parcelable>) jTiles);
    return ret;
  }

  /**
   * Without a tag nothing is sent; otherwise a job carries the tag, the operation name and a
   * fraction from 0 to 1.
   */
  private void reportProgress(String progressTag, String op, Float progress) {
    if (progressTag == null) {
      return;
    }

    final OperationJob job = (OperationJob) new OperationJob(progressTag, op, progress)
        .setTag("TilesProvider");
    job.enqueue();
  }

  /**
   * Writes etag, timestamp and data from the 'TileStub' extra. A stub _id above -1 selects the row
   * by id, otherwise the key columns do; a null stub does nothing.
   */
  private void upsertTile(Bundle extras) {
    SQLiteDatabase db = this.dbHelper.getWritableDatabase();
    TileStub stub = extras.getParcelable("TileStub");
    if (stub == null) {
      return;
    }

    boolean uuidUpdate = stub._id > -1;
    String whereClause = uuidUpdate ? "_id = ?;" : tileKeyWhereClause;

    SQLiteStatement statement = db.compileStatement(updateTileSqlPrefix + whereClause);
    if (stub.etag != null) {
      statement.bindString(1, stub.etag);
    } else {
      statement.bindNull(1);
    }
    statement.bindLong(2, System.currentTimeMillis() / 100);
    statement.bindBlob(3, stub.data);
    if (uuidUpdate) {
      statement.bindLong(4, stub._id);
    } else {
      statement.bindLong(4, stub.x);
      statement.bindLong(5, stub.y);
      statement.bindLong(6, stub.z);
      statement.bindLong(7, stub.t);
    }

    int numRows = statement.executeUpdateDelete();
    statement.close();
    // No row matched. Even for an id-based update, the inserted row is keyed by the stub's x, y,
    // z, t, not its _id.
    if (numRows == 0) {
      SQLiteStatement insertStatement = db.compileStatement(insertTileWithoutIdSql);
      insertStatement.bindLong(1, stub.x);
      insertStatement.bindLong(2, stub.y);
      insertStatement.bindLong(3, stub.z);
      insertStatement.bindLong(4, stub.t);
      insertStatement.bindLong(5, System.currentTimeMillis() / 100);
      if (stub.etag != null) {
        insertStatement.bindString(6, stub.etag);
      } else {
        insertStatement.bindNull(6);
      }
      insertStatement.bindBlob(7, stub.data);

      insertStatement.executeInsert();
      insertStatement.close();
    }

  }

  @Override
  public int delete(Uri url, String where, String[] whereArgs) {
    int count = dbHelper.getWritableDatabase().delete(TilesContract.table, where, whereArgs);
    if (count > 0) {
      notifyChange(url, null);
    }
    return count;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues initialValues) {
    long rowId = dbHelper.getWritableDatabase().insert(TilesContract.table, null, initialValues);
    // SQLiteDatabase.insert returns -1 on failure, which yields null and no notification.
    if (rowId >= 0) {
      Uri rowUri = ContentUris.withAppendedId(uri, rowId);
      notifyChange(uri, null);
      return rowUri;
    }

    return null;
  }

  @Override
  public boolean onCreate() {
    // getContext() may return null during onCreate.
    Context context = getContext();
    if (context == null) { return false; }

    this.uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    Authorities.init(context);
    this.uriMatcher.addURI(Authorities.TILES, TilesContract.path, 0);
    this.uriMatcher.addURI(Authorities.TILES, TilesContract.pathLimit, 1);
    this.uriMatcher.addURI(Authorities.TILES, TilesContract.pathOffset, 4);

    // Migrates only when the old file has data and the new one is empty or absent (File.length is
    // 0 for both). Every file in the old directory whose name starts with map_tiles.db is moved.
    File oldLoc = context.getDatabasePath("map_tiles.db");
    File newLoc = MapTileDatabaseHelper.Companion.getDatabaseFile(context);
    if (oldLoc.length() > 0 && newLoc.length() == 0) {
      File[] matchingFiles = oldLoc.getParentFile().listFiles(TilesProvider::isMapTilesFile);

      File dir = newLoc.getParentFile();
      //noinspection ResultOfMethodCallIgnored
      dir.mkdirs();
      for (File file : matchingFiles) {
        File target = new File(dir, file.getName());
        // renameTo can fail, for example across file systems; the file is then copied to the
        // target instead.
        boolean moved = file.renameTo(target);
        if (!moved) {
          CacheDirs.copyFile(file, target);
        }
      }
    }

    this.dbHelper = new MapTileDatabaseHelper(getContext());
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) {
    // Only the limit and offset URIs change the query; any other URI gets no limit.
    String limit = this.sortLimitFor(uri);
    Cursor cursor = dbHelper.getReadableDatabase().query(TilesContract.table, projection, where, whereArgs, null, null, sortOrder, limit);
    if (cursor != null) {
      watchCursor(cursor, uri);
    }
    return cursor;
  }

  @Override
  public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
    int count = dbHelper.getWritableDatabase().update(TilesContract.table, values, where, whereArgs);
    if (count > 0) {
      notifyChange(uri, null);
    }
    return count;
  }

  /**
   * Goes through ContentResolver.call so the running provider instance closes its own database.
   */
  static public void closeDatabase() {
    Context context = RWAppHelper.getInstance();
    ContentResolver resolver = context.getContentResolver();
    resolver.call(TilesContract.contentUri, "close", null, null);
  }

  private String sortLimitFor(Uri uri) {
    int match = uriMatcher.match(uri);
    switch (match) {
      // SQLite reads 'a,b' as offset a, count b: this skips 1000 rows and returns 1; the next case
      // returns up to 100000.
      case 1:
        return "1000,1";
      case 4:
        return "1000,100000";
      default:
        return null;
    }
  }

  /**
   * Serves as the FilenameFilter for the migration; matches map_tiles.db and any name that extends
   * it.
   */
  private static boolean isMapTilesFile(File dir, String name) {
    return name.startsWith("map_tiles.db");
  }

  /**
   * Makes the running provider replace its helper through the 'reload' call.
   */
  static public void reloadDatabase() {
    Context context = RWAppHelper.getInstance();
    ContentResolver resolver = context.getContentResolver();
    resolver.call(TilesContract.contentUri, "reload", null, null);
  }
}
