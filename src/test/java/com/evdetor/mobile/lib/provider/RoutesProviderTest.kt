/*
 * Stores two routes through TrouteDao in the local database and checks reading, lookup by remote
 * id, the cleanup-flag query and deletion. The first route is upserted with keepMapsOnDevice and
 * needsTilesMarked set, the second without either. The test expects both lookups to return the
 * first, flaggedForCleanup to yield only its local id, and deleting the second to leave the first
 * untouched.
 */
package com.evdetor.mobile.lib.provider

import app.main.RWAppHelper
import app.database.TrouteDao
import com.evdetor.mobile.lib.model.misc.iterator
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteRemoteId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * J91: troutes kept in the local DB through RoutesProvider. A route marked to keep its maps and
 * flagged for tiles is what the offline sync picks up; others are not.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = app.main.RWAppHelper::class)
class RoutesProviderTest {
    /**
     * Builds an unsaved Troute of type Route from a remote id string; findByRemoteId below looks
     * it up by the same id and type.
     */
    private fun route(id: String, name: String) = Troute(TrouteRemoteId.make(id)).apply {
        type = Troute.Type.Route
        this.name = name
    }

    @Test
    fun keepsRoutesAndFindsThoseNeedingTiles() {
        val kept = route("101", "Coast ride").apply {
            keepMapsOnDevice = true
            needsTilesMarked = true
        }
        val keptId = TrouteDao.upsert(kept)!!
        val plainId = TrouteDao.upsert(route("102", "Hill repeats"))!!

        val stored = TrouteDao.findById(keptId)!!
        assertEquals("Coast ride", stored.name)
        assertTrue(stored.keepMapsOnDevice && stored.needsTilesMarked)
        assertEquals(keptId, TrouteDao.findByRemoteId(TrouteRemoteId.make("101")!!, Troute.Type.Route)!!.lId)

        // The cursor is closed by use once it is mapped to local ids; only the route with both
        // flags set may appear, so the plain route must be absent.
        val flagged = TrouteDao.flaggedForCleanup!!.use { cur -> cur.iterator(::Troute).map { it.lId }.toList() }
        assertEquals(listOf(keptId), flagged)

        TrouteDao.delete(plainId)
        assertNull(TrouteDao.findById(plainId))
        assertEquals("Coast ride", TrouteDao.findById(keptId)!!.name)
    }
}
