/*
 * Converts an edit segment to and from a JSON object with points, cues, color and routingType
 * fields. The point and cue lists go through Gson adapters found by the list type tokens. Color is
 * a plain int, and routing type is stored as its enum ordinal. Reading accepts fields in any order
 * and skips unknown ones. Absent fields keep their defaults: empty lists, color 0 and cycling.
 */
package app.planner.persist

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.evdetor.mobile.lib.model.api.RWGson
import com.evdetor.mobile.lib.model.planner.EditSegment
import com.evdetor.mobile.lib.model.planner.RoutePoint
import com.evdetor.mobile.lib.model.planner.RoutingType
import com.evdetor.mobile.lib.model.tracks.Cue

class EditSegmentAdapter : TypeAdapter<EditSegment>() {
    private val routePointListType = RoutePointListTypeToken()
    private val cueListType = CueListTypeToken()

    override fun read(read: JsonReader): EditSegment? {
        val routePointListAdapter = RWGson.gson.getAdapter(routePointListType)
        val cueListAdapter = RWGson.gson.getAdapter(cueListType)

        var points: List<RoutePoint> = emptyList()
        var cues: List<Cue> = emptyList()
        var routingType = RoutingType.CYCLING
        var color = 0

        read.beginObject()
        while (read.hasNext()) {
            when (read.nextName()) {
                "points" -> points = routePointListAdapter.read(read)
                "cues" -> cues = cueListAdapter.read(read)
                "color" -> color = read.nextInt()
                "routingType" -> routingType = RoutingType.values()[read.nextInt()]
                else -> read.skipValue()
            }
        }
        read.endObject()

        return EditSegment(points, cues, color, routingType)
    }

    override fun write(out: JsonWriter, segment: EditSegment?) {
        val routePointListAdapter = RWGson.gson.getAdapter(routePointListType)
        val cueListAdapter = RWGson.gson.getAdapter(cueListType)

        if (segment != null) {
            out.beginObject()
            out.name("points")
            routePointListAdapter.write(out, segment.points)
            out.name("cues")
            cueListAdapter.write(out, segment.cues)
            out.name("color").value(segment.color)
            // Storing the ordinal ties saved data to the enum's declaration order. read turns it
            // back with values()[n], so 0 gives the first declared constant.
            out.name("routingType").value(segment.routingType.ordinal)
            out.endObject()
        } else {
            out.nullValue()
        }
    }
}
