/*
 * Serves map tiles from an MBTiles SQLite database opened read-only. The provider hands back one
 * inner tile source, which reads zoom range and tile size lazily from the metadata table. It finds
 * stored tiles through a single compiled statement shared under a lock. When no stored tile exists
 * and rendering is allowed, it builds a bitmap instead. The database is opened when the source is
 * built and closed only when it is finalized.
 */
package app.mbtiles

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import okhttp3.HttpUrl
import app.provider.TileColumns
import app.tile.TileSourceBase
import com.evdetor.mobile.lib.model.TileStub
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.IOException
import kotlin.math.pow

/**
 * Every createProvider call returns the same source instance; there is no base URL or URL
 * template, and the source id is -1.
 */
class MbtilesTileSourceProvider(path: String, renderable: Boolean) : TileSource() {
    private val source = MbtilesTileSource(path, renderable)

    override fun createProvider(c: Context): TileSourceBase {
        return source
    }

    override fun getBaseUrl(): HttpUrl? = null
    override fun getUrlTemplate(): String? = null
    override fun getSourceId(): Int = -1

    private class MbtilesTileSource(path: String, private val renderable: Boolean) : TileSourceBase() {
        private val database: SQLiteDatabase = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY)
        private val statement: SQLiteStatement by lazy {
            // The scalar subquery inside COALESCE makes the outer SELECT always yield exactly one
            // row, NULL when no tile matches, so the simple query gives no descriptor instead of
            // throwing for zero rows. This lazy block reads tileSelection, which is declared below
            // but is set by the time the statement is first used.
            val sql = "SELECT COALESCE ((SELECT ${TileColumns.tileData} FROM ${TileColumns.table} WHERE $tileSelection LIMIT 1), NULL)"
            database.compileStatement(sql)
        }

        /**
         * Missing metadata falls back to zooms 3 to 15; a non-numeric value makes toInt throw.
         */
        val minZoom: Int by lazy { queryMetadata("minzoom")?.toInt() ?: 3 }
        val maxZoom: Int by lazy { queryMetadata("maxzoom")?.toInt() ?: 15 }
        private val vector: Boolean by lazy { "vector" == queryMetadata("tiletype") }
        /**
         * With no tilesize entry, the size is measured from a stored tile, then defaults to 256.
         */
        val tileSize: Int by lazy { queryMetadata("tilesize")?.toInt() ?: decodeTileSize() }

        private val tileSelection = "${TileColumns.tileColumn} = ? AND ${TileColumns.tileRow} = ? AND ${TileColumns.zoomLevel} = ?"

        /**
         * Reads an arbitrary single row and decodes only the bounds, so no pixels are allocated;
         * the width comes back as the tile size. An empty table or a null blob gives 256.
         */
        private fun decodeTileSize(): Int {
            return database.query(TileColumns.table, arrayOf("*"), "1 = 1", null, null, null, null, "1")?.use {
                if (it.count > 0) {
                    it.moveToFirst()
                    val data = TileStub.fromMBCursor(it).data
                    if (data != null) {
                        val options = BitmapFactory.Options().apply {
                            inJustDecodeBounds = true
                        }
                        BitmapFactory.decodeByteArray(data, 0, data.size, options)
                        options.outWidth
                    } else {
                        null
                    }
                } else {
                    null
                }
            } ?: 256
        }

        private fun queryMetadata(name: String): String? {
            return database.query("metadata", arrayOf("value"), "name = ?", arrayOf(name), null, null, null)?.use {
                if (it.count > 0) {
                    it.moveToFirst()
                    it.getString(0)
                } else {
                    null
                }
            }
        }

        /**
         * Example at z=2: maxTile=3, so y=1 becomes row 2, and x=5 becomes column -2. The returned
         * stub carries these mapped coordinates, not the requested ones.
         */
        @Throws(IOException::class)
        override fun loadStub(x: Int, y: Int, z: Int): TileStub {
            // Rows are stored flipped; a column past the last tile is mapped to a negative column
            val maxTile = (2.0.pow(z)).toInt() - 1
            val flippedY = maxTile - y
            val wrappedX = if (x > maxTile) -(x - maxTile) else x

            // The lock is needed because the single shared statement's bindings and query must not
            // interleave across threads.
            val descriptor = synchronized(this) {
                statement.bindLong(1, wrappedX.toLong())
                statement.bindLong(2, flippedY.toLong())
                statement.bindLong(3, z.toLong())
                statement.simpleQueryForBlobFileDescriptor()
            }

            val stub = TileStub(wrappedX, flippedY, z)
            val bs = descriptor?.use { pfd ->
                FileInputStream(pfd.fileDescriptor).use { stream ->
                    stream.readBytes()
                }
            }
            stub.data = bs
            return stub
        }

        /**
         * A stored tile is used only when z lies inside the metadata range. Past maxZoom the tile
         * is derived from a parent, otherwise a tile of tileSize is created. The result is
         * PNG-encoded and the bitmap recycled. Anything else, including a non-renderable miss,
         * throws IOException.
         */
        override fun fetchTile(x: Int, y: Int, z: Int, render: Boolean): ByteArray? {
            if (z in minZoom..maxZoom) {
                val data = loadStub(x, y, z).data
                if (data != null) {
                    return data
                }
            }

            if (renderable) {
                val bitmap = if (z > maxZoom) {
                    createParentTile(x, y, z)
                } else {
                    createTile(x, y, z, tileSize)
                }
                if (bitmap != null) {
                    val stream = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                    val b = stream.toByteArray()
                    bitmap.recycle()
                    return b
                }
            }

            throw IOException("Could not load tile")
        }

        /**
         * There is no explicit close, so the database stays open until the garbage collector
         * finalizes this source.
         */
        protected fun finalize() {
            database.close()
        }
    }
}
