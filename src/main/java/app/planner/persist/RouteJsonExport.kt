/*
 * Streams a RouteEditor's route through a Gson JsonWriter as one object holding a nested "route"
 * object. The route object holds the scalar fields, then a metrics block, then arrays of points of
 * interest, course points and track points, in that order. The optional extra callback runs right
 * after the route object opens, so its fields come first. Track points are read segment by segment
 * from the editor's interpolator and written with distances measured from the route start.
 */
package app.planner.persist

import com.google.gson.stream.JsonWriter
import com.evdetor.mobile.maps.planner.models.RouteEditor
import java.io.IOException

class RouteJsonExport {
    companion object {
        @Throws(IOException::class)
        fun writeRoute(editor: RouteEditor, writer: JsonWriter, extra: ((JsonWriter) -> Unit)? = null) {
            writer.beginObject()
            writer.name("route")
            writer.beginObject()

            // The writer is positioned inside an object here, so extra must write complete name
            // and value pairs.
            extra?.invoke(writer)
            with(writer) {
                name("name").value(editor.name)
                name("description").value(editor.desc)
                name("visibility").value(editor.visibility)
                name("distance").value(editor.routeMetrics.length)
                name("elevation_gain").value(editor.routeMetrics.eleGain)
                name("has_course_points").value(editor.cues.isNotEmpty())
                // An id that is null or not a whole number is written as JSON null.
                name("id").value(editor.id?.toLongOrNull())
                name("metrics")
                beginObject()
                with (editor.routeMetrics) {
                    name("distance").value(length)
                    name("ele_gain").value(eleGain)
                    name("ele_loss").value(eleLoss)
                    name("grade")
                    beginObject()
                    // Only the maximum grade is written, multiplied by 100, so 0.08 is written as
                    // 8.0.
                    name("max").value(gradeMinMax.second * 100)
                    endObject()
                }
                endObject()
                name("points_of_interest")
                beginArray()
                for (poi in editor.pois) {
                    beginObject()
                    // Every point of interest is written with the route's visibility rather than a
                    // value of its own.
                    name("visibility").value(editor.visibility)
                    name("poi_type").value(poi.t)
                    name("lng").value(poi.lng)
                    name("lat").value(poi.lat)
                    name("name").value(poi.n)
                    name("url").value(poi.url)
                    name("description").value(poi.d)
                    name("parent_id").value(poi.parent_id)
                    name("parent_type").value(poi.parent_type)
                    endObject()
                }
                endArray()
                name("course_points")
                beginArray()
                for (cp in editor.cues) {
                    beginObject()
                    name("x").value(cp.latLng.longitude)
                    name("y").value(cp.latLng.latitude)
                    name("t").value(cp.action.text)
                    name("n").value(cp.note)
                    name("d").value(cp.distance)
                    name("i").value(cp.trackIndex)
                    endObject()
                }
                endArray()
                name("track_points")
                beginArray()
                editor.interpolator.forEachSegment { i, seg, d ->
                    val points = if (i == 0) seg.points else seg.points.drop(1)
                    points.forEachIndexed { idx, pt ->
                        beginObject()
                        name("x").value(pt.pos.longitude)
                        name("y").value(pt.pos.latitude)
                        // Point distances are relative to their segment, so the segment start is
                        // added; a point at 40 in a segment starting at 100 is written as 140.
                        name("d").value(pt.distance+d)
                        name("e").value(pt.elevation)
                        // The S and R keys appear only when the point has that data, so readers
                        // must treat them as optional.
                        pt.ghSurface?.let {
                            name("S").value(it.key)
                        }
                        pt.roadClass?.let {
                            name("R").value(it.ordinal)
                        }
                        // Colour and options are written only on each segment's last written
                        // point. A later segment with a single point writes no points at all, so
                        // its colour and options are lost.
                        if (idx == points.size-1) {
                            name("color").value(seg.colorAsRGB)
                            name("options").value(seg.optionsAsBitfield)
                        }
                        endObject()
                    }
                }
                endArray()
                endObject()
            }
            writer.endObject()
        }

    }
}
