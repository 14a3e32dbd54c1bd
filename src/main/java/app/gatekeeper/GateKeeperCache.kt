/*
 * Keeps gate keeper lists per app id in thread-safe maps keyed by name, so a duplicate name keeps
 * only its last entry; unknown app ids return null.
 */
package app.gatekeeper

import java.util.concurrent.ConcurrentHashMap

class GateKeeperCache {
    private val cache = ConcurrentHashMap<String, ConcurrentHashMap<String, GateKeeper>>()

    fun getGateKeepers(appId: String): List<GateKeeper>? {
        return cache.get(appId)?.entries?.map { it.value }
    }

    fun putGateKeepers(appId: String, gateKeeperList: List<GateKeeper>) {
        val map = ConcurrentHashMap<String, GateKeeper>()
        for(gateKeeper in gateKeeperList) {
            map[gateKeeper.name] = gateKeeper
        }
        // The new map is filled before it is stored, so readers never see a partial list for this
        // app id.
        cache[appId] = map
    }
}
