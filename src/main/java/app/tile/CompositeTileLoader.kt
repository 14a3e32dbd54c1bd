/*
 * Fetches a tile by asking each wrapped loader in list order and returning the first non-null
 * result. An IOException from a loader only moves on to the next loader.
 */
package app.tile

import com.evdetor.mobile.lib.model.TileStub
import java.io.IOException

class CompositeTileLoader(private val loaders: List<TileSourceBase>) : TileSourceBase() {
    override fun loadStub(x: Int, y: Int, zoom: Int): TileStub {
        return TileStub(0, 0, 0)
    }

    override fun fetchTile(xTile: Int, yTile: Int, zoom: Int, retina: Boolean): ByteArray? {
        var tileBytes: ByteArray? = null

        for (loader in loaders) {
            try {
                tileBytes = loader.fetchTile(xTile, yTile, zoom, retina)
            } catch (ignored: IOException) {
            }

            if (tileBytes != null) {
                break
            }
        }

        // The method also throws when every loader fails or the list is empty.
        return tileBytes ?: throw IOException("Could not load tile.")
    }
}
