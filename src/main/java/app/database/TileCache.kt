/*
 * Reads and writes map tile rows through the tiles content provider. A tile is keyed by x, y, z
 * and layer t, or by its row _id once one is known. store either hands the stub to the provider's
 * upsert call or updates first and inserts when nothing matched. findTile, exists and delete use
 * the _id when it isn't -1 and the four-part key otherwise. Rows whose keep is 0 are listed per
 * layer by newest timestamp, while rows with keep above 0 and empty data count as dirty.
 */
package app.database

import android.content.ContentUris
import android.content.ContentValues
import android.os.Bundle
import android.provider.BaseColumns
import app.cursor.SafeCursor
import app.main.RWAppHelper
import app.provider.TilesContract
import com.evdetor.mobile.lib.model.TileStub
import com.evdetor.mobile.lib.model.misc.iterator
import com.evdetor.mobile.lib.util.CacheDirs
import java.io.File

object TileCache : BaseResolverDao() {

    private val ID_PROJECTION = arrayOf(BaseColumns._ID)

    private val PROJECTION = arrayOf(
            BaseColumns._ID,
            TilesContract.columnX,
            TilesContract.columnY,
            TilesContract.columnZ,
            TilesContract.columnT,
            TilesContract.columnKeep,
            TilesContract.columnEtag)

    private val FULL_PROJECTION = arrayOf(
            BaseColumns._ID,
            TilesContract.columnX,
            TilesContract.columnY,
            TilesContract.columnZ,
            TilesContract.columnT,
            TilesContract.columnKeep,
            TilesContract.columnEtag,
            TilesContract.columnData)

    /**
     * Callers pass the values as strings in x, y, z, t order.
     */
    private val KEY_SELECTION = "${TilesContract.columnX} = ? AND " +
                                "${TilesContract.columnY} = ? AND " +
                                "${TilesContract.columnZ} = ?  AND " +
                                "${TilesContract.columnT} = ? "

    /**
     * Returns only the byte length of the data column, so exists can test for content without
     * loading the blob.
     */
    private val LENGTH_PROJECTION = arrayOf("LENGTH(${TilesContract.columnData})")

    private fun insertTile(stub: TileStub) {
        // The etag is put only when non-null, so a stub without one leaves that column out of the
        // insert.
        insert(TilesContract.contentUri, ContentValues(7).apply {
            put(TilesContract.columnX, stub.x)
            put(TilesContract.columnY, stub.y)
            put(TilesContract.columnZ, stub.z)
            put(TilesContract.columnT, stub.t)
            put(TilesContract.columnKeep, 0)
            // Stored in tenths of a second: 12,345 ms becomes 123.
            put(TilesContract.columnTimestamp, System.currentTimeMillis() / 100)
            stub.etag?.let { put(TilesContract.columnEtag, it) }
        })?.let { stub._id = ContentUris.parseId(it) }
    }

    private fun deleteTile(x: Int, y: Int, z: Int, t: Int) {
        delete(TilesContract.contentUri,
                KEY_SELECTION,
                arrayOf(x.toString(), y.toString(), z.toString(), t.toString()))
    }

    @JvmStatic
    fun findTile(x: Int, y: Int, z: Int, t: Int): TileStub {
        val selectionArgs = arrayOf(x.toString(), y.toString(), z.toString(), t.toString())
        return query(TilesContract.contentUri, FULL_PROJECTION, KEY_SELECTION, selectionArgs, null)?.use { cursor ->
            cursor.iterator { TileStub(it) }.firstOrNull()
        } ?: TileStub(x, y, z).apply {
            this.t = t
        }
    }

    /**
     * Shared by findLatestTile, countStale and listIds, each passing "0" and the layer.
     */
    private val CACHED_SELECTION = "${TilesContract.columnKeep} = ? AND ${TilesContract.columnT} = ? "

    @JvmStatic
    fun findLatestTile(layer: Int): TileStub? {
        // With timestamps descending, the first row is the kept-0 tile of this layer that was
        // inserted or updated most recently.
        return query(TilesContract.limitUri, PROJECTION,
                CACHED_SELECTION,
                arrayOf("0", layer.toString()),
                TilesContract.columnTimestamp + " DESC ")?.use { cursor ->
            cursor.iterator { TileStub(it) }.firstOrNull()
        }
    }

    /**
     * Refreshes only the timestamp and etag; a null etag is written as NULL. The row is matched by
     * _id when known and otherwise by key. The returned row count tells store whether an insert is
     * needed.
     */
    private fun updateTile(stub: TileStub): Int {
        return ContentValues(3).run {
            put(TilesContract.columnTimestamp, System.currentTimeMillis() / 100)
            put(TilesContract.columnEtag, stub.etag)
            val n = stub._id
            if (n != -1L)
                update(TilesContract.contentUri, this, "_id = ?", arrayOf(n.toString()))
            else
                update(TilesContract.contentUri, this, KEY_SELECTION,
                        arrayOf(stub.x.toString(), stub.y.toString(), stub.z.toString(), stub.t.toString()))
        }
    }

    @JvmStatic
    fun store(stub: TileStub?, usePgUpsert: Boolean) {
        if (stub == null) {
            return
        } else if (usePgUpsert) {
            call(TilesContract.contentUri, "upsert", null, Bundle(1).apply {
                putParcelable("TileStub", stub)
            })
        } else {
            val count = updateTile(stub)
            if (count == 0) {
                insertTile(stub)
            }
        }
    }

    fun countStale(layer: Int): Int {
        // Issues a delete of keep-0 rows for the layer through offsetUri and returns the count the
        // provider reports.
        return delete(TilesContract.offsetUri, CACHED_SELECTION, arrayOf("0", layer.toString()))
    }


    fun deleteById(id: Long) {
        delete(TilesContract.contentUri, "${BaseColumns._ID} = ?", arrayOf(id.toString()))
    }

    fun deleteByIds(ids: List<Long>): Int {
        if (ids.isEmpty())
            return 0
        // The ids are joined into the SQL text, so [4, 9] gives "_id in (4,9)". The empty check
        // returns 0 before an "in ()" clause could be built.
        return delete(TilesContract.contentUri, "${BaseColumns._ID} in (${ids.joinToString(",")})", null)
    }

    fun findTilesByIds(ids: List<Long>): List<TileStub> {
        if (ids.isEmpty())
            return emptyList()
        // PROJECTION omits the data column, so these stubs carry no tile bytes. Empty ids or a
        // null cursor give an empty list.
        return query(TilesContract.contentUri, PROJECTION, "${BaseColumns._ID} in (${ids.joinToString(",")})", null, null)?.use { cursor -> cursor.iterator { TileStub(it) }.toList() } ?: emptyList()
    }

    /**
     * LENGTH of a NULL blob is NULL rather than 0, so both tests are needed to catch missing and
     * zero-length data.
     */
    private val EMPTY_ETAG_CLAUSE = "(LENGTH(${TilesContract.columnData}) IS NULL OR " +
                                    "LENGTH(${TilesContract.columnData}) = 0)"

    /**
     * Matches rows that have an etag but no stored bytes.
     */
    private val ETAG_PRESENT_SELECTION = "${TilesContract.columnEtag} IS NOT NULL AND $EMPTY_ETAG_CLAUSE"

    fun queryWithEtag(): SafeCursor? {
        return query(TilesContract.contentUri, FULL_PROJECTION, ETAG_PRESENT_SELECTION, null, null)
    }

    fun listIds(layer: Int): List<Long> {
        return query(TilesContract.offsetUri, ID_PROJECTION, CACHED_SELECTION, arrayOf("0", layer.toString()), TilesContract.columnTimestamp + " DESC ")?.use { cursor ->
            val col = cursor.getColumnIndex(BaseColumns._ID)
            cursor.iterator { it.getLong(col) }.toList()
        } ?: emptyList()
    }

    /**
     * Marks rows with keep above 0 whose data is missing or empty.
     */
    private val DIRTY_SELECTION: String = "${TilesContract.columnKeep} > 0 AND $EMPTY_ETAG_CLAUSE"

    fun queryDirty(): SafeCursor? {
        return query(TilesContract.contentUri, FULL_PROJECTION, DIRTY_SELECTION, null, null)
    }

    fun clearDirty(): Int {
        val values = ContentValues(1)
        values.put(TilesContract.columnKeep, 0)
        // The selection is null, so keep is set to 0 on every row. Returns the number of rows
        // changed.
        return update(TilesContract.contentUri, values, null, null)
    }

    fun exists(ts: TileStub): Boolean {
        // Is true only when a matching row exists and its data length is neither NULL nor 0. No
        // row, or a null cursor, gives false.
        val result = if (ts._id != -1L) {
            query(TilesContract.contentUri, LENGTH_PROJECTION, "${BaseColumns._ID} = ?",
                    arrayOf(ts._id.toString()), null)?.use { cursor ->
                cursor.iterator { !it.isNull(0) && it.getInt(0) != 0 }.firstOrNull()
            }
        } else {
            val args = arrayOf(ts.x.toString(), ts.y.toString(), ts.z.toString(), ts.t.toString())
            query(TilesContract.contentUri, LENGTH_PROJECTION, KEY_SELECTION, args, null)?.use { cursor ->
                cursor.iterator { !it.isNull(0) && it.getInt(0) != 0 }.firstOrNull()
            }
        }
        return result ?: false
    }

    fun delete(ts: TileStub) {
        if (ts._id != -1L) {
            deleteById(ts._id)
        } else {
            deleteTile(ts.x, ts.y, ts.z, ts.t)
        }
    }

    /**
     * Rebuilt on each access under the app cache directory. Nothing here creates the folder.
     */
    val tileDirectory get() = File(CacheDirs.getCacheDir(RWAppHelper.instance), "tiles")
}
