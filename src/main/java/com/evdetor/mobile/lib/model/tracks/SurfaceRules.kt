/*
 * Keeps a process-wide set of regional surface rules, seeded from an embedded JSON copy and
 * replaceable by a network fetch. A lookup takes the first rule whose box contains the position,
 * so rule order sets priority.
 */
package com.evdetor.mobile.lib.model.tracks

import app.config.AppConfig
import logging.Logger2
import app.storage.JsonHolder
import app.track.Holder
import com.evdetor.mobile.core.model.LatLng
import io.ktor.client.call.receive
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString

@Serializable
class SurfaceRules(val rules: List<SurfaceRule>) {
    companion object {
        /**
         * Downloads surface_types.json from the configured base URL and swaps it in. On any
         * exception it logs, returns false and keeps the current rules.
         */
        suspend fun refresh(): Boolean {
            try {
                _instance.value = JsonHolder.json.decodeFromString(AppConfig.getClient().get<HttpResponse>("${AppConfig.baseUrl.value}surface_types.json").receive<String>())
                return true
            } catch (e: Exception) {
                Logger2.d("Fetching rules failed: ${e.message}")
                return false
            }
        }

        /**
         * A null road class yields null rather than SurfaceType.unknown.
         */
        fun match(pos: LatLng, rc: RoadClass?) = rc?.let { _instance.value._match(pos, rc) }

        /**
         * These are the fallback rules. Values 8, 70 and 99 decode to paved_unknown,
         * unpaved_unknown and unknown, and the second rule's full -90..90 / -180..180 box catches
         * positions outside the first.
         */
        private const val canned = """{"rules":[{"map":{"0":8,"1":8,"2":8,"3":8,"4":8,"5":8,"6":8,"7":8,"8":8,"9":8,"10":8,"11":8,"12":8,"13":8,"14":8,"15":70,"16":99,"17":99,"18":99,"19":99,"20":8,"21":70,"22":70,"23":99,"24":99,"25":70,"28":8,"36":99},"bbox":[10.7,-171.5,74.5,-55.2]},{"map":{"0":8,"1":8,"2":8,"3":8,"4":8,"5":8,"6":8,"7":8,"8":8,"9":8,"10":8,"11":8,"12":8,"13":8,"14":8,"15":70,"16":99,"17":99,"18":99,"19":99,"20":8,"21":70,"22":70,"23":99,"24":99,"25":70,"28":8,"36":99},"bbox":[-90,-180,90,180]}]}"""
        private val _instance: Holder<SurfaceRules> = Holder(JsonHolder.json.decodeFromString(canned))
    }

    /**
     * Returns unknown when no box contains the position, or when the first matching rule lacks
     * this road class; later rules are not consulted in that case.
     */
    private fun _match(pos: LatLng, rc: RoadClass) =
        rules.firstOrNull { it.bbox.contains(pos) }?.map?.get(rc) ?: SurfaceType.unknown
}
