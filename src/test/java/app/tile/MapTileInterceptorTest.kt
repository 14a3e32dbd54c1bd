package app.tile

import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import app.database.TileCache
import app.main.RWAppHelper
import app.resources2.AppUtils
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.fragments.maps.MapsTestHost
import com.evdetor.mobile.lib.model.TileStub
import com.evdetor.mobile.lib.model.experiences.Experience
import com.mapbox.common.HttpRequest
import com.mapbox.common.HttpResponse
import com.mapbox.common.HttpServiceFactory
import nl.snp.mobile.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * J73: the map's HTTP service, which RWApp.onCreate installs, answers a tile request of the app's own tile source
 * from the offline tile cache through MapTileInterceptor (offline mode: no tile server is asked), from the tile host
 * when the tile is missing, and from the active experience's MBTiles file (tiles.db).
 */
@RunWith(RobolectricTestRunner::class)
class MapTileInterceptorTest {
    @Test
    fun cachedTileIsServedToTheMap() {
        val app = RWAppHelper.instance
        AppUtils.writeBooleanPref(app, app.getString(R.string.pref_offline_key), true)
        shadowOf(Looper.getMainLooper()).idle()
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
        // A tile of the app's own source (layer 0) at z 12, x 2104, y 1461, as a route download stores it.
        TileCache.store(TileStub(2104, 1461, 12, 0, etag = "\"t1\"", data = png), true)

        val answer = CompletableFuture<HttpResponse>()
        HttpServiceFactory.getInstance()!!.request(
            HttpRequest(url = "https://tile.mapvendor.example/tiles-512/12/2104/1461.png")) { answer.complete(it) }

        val data = answer.get(20, TimeUnit.SECONDS).result.value!!
        assertEquals(200L, data.code)
        assertArrayEquals(png, data.data)
    }

    @Test
    fun missingTileIsFetchedFromTheTileHost() {
        val server = AppHost.startServer()
        try {
            MapsTestHost.online()
            val answer = CompletableFuture<HttpResponse>()
            HttpServiceFactory.getInstance()!!.request(
                HttpRequest(url = "https://tile.mapvendor.example/tiles-512/12/2104/1461.png")) { answer.complete(it) }

            val data = answer.get(20, TimeUnit.SECONDS).result.value!!
            assertEquals(200L, data.code)
            // The tile host's tile (the stand-in's PNG), kept in the tile cache for the next time.
            assertArrayEquals(TileCache.findTile(2104, 1461, 12, 0).data, data.data)
            assertEquals('P'.code.toByte(), data.data[1])
        } finally {
            server.stop()
        }
    }

    @Test
    fun experienceMbtilesTileIsServedToTheMap() {
        // An unpacked experience package: its manifest and its tiles.db, one tile at z 12, x 2104, y 1461 (row flipped).
        val dir = Experience.makeStorageLocation("club-rides")
        File(dir, "experiences/club-rides").mkdirs()
        File(dir, "experiences/club-rides/details.json").writeText("""{"experience": {"id": "club-rides", "active": true}}""")
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 4, 5, 6)
        SQLiteDatabase.openOrCreateDatabase(File(dir, "tiles.db"), null).use {
            it.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)")
            it.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)")
            it.execSQL("INSERT INTO tiles VALUES (?, ?, ?, ?)", arrayOf<Any>(12, 2104, (1 shl 12) - 1 - 1461, png))
        }
        Experience.load("club-rides")!!.experience.install()

        val answer = CompletableFuture<HttpResponse>()
        HttpServiceFactory.getInstance()!!.request(
            HttpRequest(url = "https://tile.mapvendor.example/tiles-512/12/2104/1461.png")) { answer.complete(it) }

        val data = answer.get(20, TimeUnit.SECONDS).result.value!!
        // The active experience is process state; the next test's app starts without it, as a new process would.
        Experience.currentResponse = null
        assertEquals(200L, data.code)
        assertArrayEquals(png, data.data)
    }
}
