package app.jobs

import app.database.TileCache
import com.evdetor.mobile.AppHost
import com.evdetor.mobile.activity.RWGPSDashActivity
import com.evdetor.mobile.fragments.maps.MapsTestHost
import com.evdetor.mobile.lib.model.TileStub
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * J74: map tiles that an older version kept as files (cache/tiles/t/z/y/x.png, their rows holding only the ETag) are
 * imported into the tile cache when the home screen opens: it shows the import dialog, whose MapTileImportJob moves
 * each file's bytes into its row and removes the folder.
 */
@RunWith(RobolectricTestRunner::class)
class MapTileImportJobTest {
    @Test
    fun tileFilesAreImportedWhenHomeOpens() {
        val stub = TileStub(2104, 1461, 12, 0, etag = "\"t1\"")
        TileCache.store(stub, false)
        val file = TileCache.findTile(2104, 1461, 12, 0).path
        file.parentFile!!.mkdirs()
        file.writeBytes(byteArrayOf(1, 2, 3, 4))
        assertFalse(TileCache.exists(TileStub(2104, 1461, 12, 0)))

        val server = AppHost.startServer()
        try {
            Robolectric.buildActivity(RWGPSDashActivity::class.java).setup()
            MapsTestHost.waitUntil("the import") { !TileCache.tileDirectory.exists() }

            assertTrue(TileCache.exists(TileStub(2104, 1461, 12, 0)))
            assertTrue(TileCache.findTile(2104, 1461, 12, 0).data!!.contentEquals(byteArrayOf(1, 2, 3, 4)))
        } finally {
            server.stop()
        }
    }
}
