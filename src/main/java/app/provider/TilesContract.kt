/*
 * Names the tile cache table, its columns and three content URIs. All three URIs remain Uri.EMPTY
 * until initUri runs, so it must be called before any of them is used.
 */
package app.provider

import android.net.Uri
import android.provider.BaseColumns
import providers.Authorities

object TilesContract : BaseColumns {
    @JvmField
    var path = "tiles"
    @JvmField
    var pathLimit = "tiles_limit"
    @JvmField
    var pathOffset = "tiles_offset"
    @JvmField
    var table = "tiles"

    @JvmField
    var columnX = "x"
    @JvmField
    var columnY = "y"
    @JvmField
    var columnZ = "z"
    @JvmField
    var columnT = "t"
    @JvmField
    var columnData = "data"
    @JvmField
    var columnKeep = "keep"
    @JvmField
    var columnTimestamp = "timestamp"
    @JvmField
    var columnEtag = "etag"

    @JvmField
    var contentUri: Uri = Uri.EMPTY
    var limitUri: Uri = Uri.EMPTY
        private set
    var offsetUri: Uri = Uri.EMPTY
        private set

    /**
     * The three URIs share the tiles authority and differ only in their last path segment.
     * contentUri is publicly writable, while limitUri and offsetUri are set only here.
     */
    @JvmStatic
    fun initUri() {
        contentUri = Uri.parse("content://${Authorities.TILES}/${path}")
        limitUri = Uri.parse("content://${Authorities.TILES}/${pathLimit}")
        offsetUri = Uri.parse("content://${Authorities.TILES}/${pathOffset}")
    }
}
