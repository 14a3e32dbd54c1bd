/*
 * Models one map tile by zoom z, layer t and x/y position, with a database id, keep flag, etag and
 * optional image bytes. Both cursor readers and the default constructor run through init, which
 * wraps x and y into range, so equality and the lazy file path see the wrapped values.
 */
package com.evdetor.mobile.lib.model

import android.database.Cursor
import android.os.Parcelable
import app.database.TileCache
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize
import app.provider.TileColumns
import app.provider.TilesContract
import java.io.File

@Parcelize
class TileStub @JvmOverloads constructor(
    @JvmField var x: Int = 0,
    @JvmField var y: Int = 0,
    @JvmField var z: Int = 0,
    @JvmField var t: Int = 0,
    @JvmField var _id: Long = -1, // Corresponds to internal db id
    @JvmField val keep: Int = 0,
    @JvmField var etag: String? = null,
    @JvmField var data: ByteArray? = null
) : Parcelable {

    // Wrap tile column/row into the valid range for zoom level z
    init {
        // Zoom z has 2^z columns and rows, e.g. z=2 gives 4; each coordinate is shifted by at most
        // one boundary, so x=-1 becomes 3 and x=5 becomes 1.
        val boundary = 1.shl(z)
        if (y < 0) {
            this.y = y + boundary
        }
        if (x < 0) {
            this.x = x + boundary
        }
        if (this.y >= boundary) {
            this.y = this.y - boundary
        }
        if (this.x >= boundary) {
            this.x = this.x - boundary
        }
    }

    /**
     * Built on first access and left out of the parcel; t=1, z=3, y=2, x=5 resolves to 1/3/2/5.png
     * under the tile directory, row before column.
     */
    @IgnoredOnParcel
    val path: File by lazy {
        val sep = File.separator
        TileCache.tileDirectory.resolve("${this.t}$sep${this.z}$sep${this.y}$sep${this.x}.png")
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TileStub

        // Only x, y and z count, so tiles differing just in t, _id, etag or data are equal;
        // hashCode mixes the same three fields to stay consistent.
        if (x != other.x) return false
        if (y != other.y) return false
        if (z != other.z) return false

        return true
    }

    override fun hashCode(): Int {
        var result = x
        result = 31 * result + y
        result = 31 * result + z
        return result
    }

    companion object {
        fun fromMBCursor(c: Cursor): TileStub {
            val x = c.getInt(c.getColumnIndex(TileColumns.tileColumn))
            val y = c.getInt(c.getColumnIndex(TileColumns.tileRow))
            val z = c.getInt(c.getColumnIndex(TileColumns.zoomLevel))
            val dataRow = c.getColumnIndex(TileColumns.tileData)
            // A missing column (index -1) or SQL NULL gives null data, while t, _id and etag keep
            // their defaults.
            val data = if (dataRow != -1 && !c.isNull(dataRow))
                c.getBlob(dataRow) else null
            return TileStub(x, y, z, data = data)
        }

        fun loadIdFromCursor(c: Cursor): Long {
            return c.getLong(c.getColumnIndex("_id"))
        }
    }

    /**
     * Reads a full tiles-table row; only the data column may be absent or null, handled as in
     * fromMBCursor.
     */
    constructor(c: Cursor) : this(
            c.getInt(c.getColumnIndex(TilesContract.columnX)),
            c.getInt(c.getColumnIndex(TilesContract.columnY)),
            c.getInt(c.getColumnIndex(TilesContract.columnZ)),
            c.getInt(c.getColumnIndex(TilesContract.columnT)),
            c.getLong(c.getColumnIndex("_id")),
            c.getInt(c.getColumnIndex(TilesContract.columnKeep)),
            c.getString(c.getColumnIndex(TilesContract.columnEtag)),
            kotlin.run {
                val dataRow = c.getColumnIndex(TilesContract.columnData)
                if (dataRow != -1 && !c.isNull(dataRow))
                    c.getBlob(dataRow) else null
            }
    )
}
