/*
 * Turns a long press or a named location on the planner map into action choices, each of which
 * carries the context to push if it is picked. A long press resolves the touched map features to
 * editor objects and wraps each control point, POI or segment as a target with a choice builder.
 * The press is then snapped to the nearest target location, and every target builds its choices
 * there. No choices appends a point at the raw press, one choice pushes its context directly, and
 * several choices push a chooser.
 */
package com.evdetor.mobile.maps.planner.contexts

import app.maplayers.ControlPoint
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.fragments.maps.RWMap
import com.evdetor.mobile.lib.model.planner.EditSegment
import com.evdetor.mobile.lib.model.tracks.POI
import com.evdetor.mobile.lib.model.tracks.POIExtension
import logging.Logger2
import nl.snp.mobile.R

open class MapClickContext(host: PlannerHost) : PlannerContext(host) {

    override fun allowsMapClicks() = true

    /**
     * generateChoices runs later with the snapped location, so all targets' choices share one
     * anchor point.
     */
    private class MapTarget(
        val target: Any,
        val location: LatLng,
        val generateChoices: (LatLng) -> List<ActionChoice>
    )

    private fun collectTargets(clickLocation: LatLng, features: List<Any>): List<MapTarget> {
        val targets = ArrayList<MapTarget>()
        for (feature in features) {
            if (feature is ControlPoint) {
                // A control point offers delete and move, which is two choices.
                targets += MapTarget(feature, feature.latLng) { loc ->
                    listOf(buildDeleteChoice(loc, feature), buildMovePointChoice(feature))
                }
            } else if (feature is POI) {
                targets += MapTarget(feature, feature.position) {
                    listOf(buildEditPoiChoice(feature))
                }
            } else if (feature is EditSegment) {
                // A segment is anchored at its closest point to the press, or at the raw press if
                // none is found.
                val location = feature.closestPointAlong(clickLocation)?.first?.pos ?: clickLocation
                targets += MapTarget(feature, location) { loc ->
                    listOf(buildChangeColorChoice(loc, feature), buildMoveSegmentChoice(loc, feature))
                }
            }
        }

        // select all features except segments. if there's a waypoint or something under the cursor, we want that.
        // if we're hovering a segment, with nothing else, then yeah just pick that.
        if (targets.isEmpty()) return emptyList()
        /**
         * Segments are dropped whenever something else was hit. Example: a press on a control
         * point lying on a segment leaves only the point's delete and move choices.
         */
        val actionableTargets = targets.filter { it.target !is EditSegment }
        return actionableTargets.ifEmpty { targets }
    }

    /**
     * With no targets this returns the press location unchanged.
     */
    private fun findNearestLocation(clickLocation: LatLng, targets: List<MapTarget>): LatLng {
        // take the nearest location from all the locations of all the selected targets
        return targets.map { it.location }.minByOrNull { it.distanceTo(clickLocation) } ?: clickLocation
    }

    private fun buildChoices(clickLocation: LatLng, targets: List<MapTarget>): List<ActionChoice> {
        if (targets.isEmpty()) return emptyList()

        val choices = ArrayList<ActionChoice>()
        for (target in targets) {
            // build the choices for the target, using the new location
            choices += target.generateChoices(clickLocation)
        }

        // True only for a lone POI: a POI gives one choice, while a control point or a segment
        // gives two.
        val clickedJustOneTarget = choices.size == 1 && choices.first().target !is EditSegment
        // Also true when only control points were hit, because it just means no POI was hit.
        val clickedJustASegment = targets.none { it.target is POI }

        // Example: a lone POI gets no append choice, while a control point or a segment alone gets
        // one.
        if (!clickedJustOneTarget || clickedJustASegment) { // if just a segment or just a poi, don't allow appending
            // allow appending the new point
            val isStart = host.editor.segments.isEmpty() && host.editor.startPoint == null
            choices.add(buildHereChoice(clickLocation, isStart))
            if (isStart) choices.add(buildRouteHereChoice(clickLocation))
        }

        // allow adding a poi to the nearest location if you're not clicking a POI
        if (clickedJustASegment) choices.add(buildAddPoiChoice(clickLocation))

        return choices
    }

    override fun onLocationNamed(name: String, location: LatLng) {
        val isStart = host.editor.segments.isEmpty() && host.editor.startPoint == null

        // if it's a valid location, allow adding here. include "route here" if you're just starting out
        val actionChoices = ArrayList<ActionChoice>(3)
        actionChoices.add(buildHereChoice(location, isStart))
        // Route-here is skipped when the name matches the localized current-location string.
        if (isStart && name != host.context.getString(R.string.current_location)) {
            actionChoices.add(buildRouteHereChoice(location))
        }
        actionChoices.add(buildAddPoiChoice(location))

        host.pushContext(ChooseActionContext(host, actionChoices, location))
    }

    override fun onFeatureLongPress(map: RWMap, location: LatLng, features: Set<RWMap.MapFeature>): Boolean {
        Logger2.info("onMapClicked lat ${location.latitude} lng ${location.longitude} features ${features.size}")

        // Features that the editor layer cannot map to an object are dropped before targeting.
        val resolved = features.mapNotNull { host.editorLayer.findFeatureLayer(it) }
        Logger2.info("onMapClicked resolved (${resolved.size}): ${resolved.joinToString(", ") { it::class.java.simpleName }}")

        // gather all the resolved targets so we can decide what choices to offer
        val targets = collectTargets(location, resolved)
        val newLocation = findNearestLocation(location, targets)
        val choices = buildChoices(newLocation, targets)

        // if we have only one choice then don't actually show the choice menu; just continue merrily on your way
        when(choices.size) {
            // Every target yields at least one choice, so zero choices means nothing was hit, and
            // the unsnapped location is used.
            0 -> {
                Logger2.info("onMapClicked: No valid targets resolved, returning AddPointContext")
                host.pushContext(AppendPointContext(host, location))
            }
            1 -> host.pushContext(choices.first().context)
            else -> host.pushContext(ChooseActionContext(host, choices, newLocation))
        }

        // The press is always reported as handled.
        return true
    }

    private fun buildHereChoice(location: LatLng, isStart: Boolean): ActionChoice {
        val choiceType = if (isStart) ActionChoice.Type.START_HERE else ActionChoice.Type.ROUTE_HERE
        // START_HERE and ROUTE_HERE both append at the location; only the label differs.
        return ActionChoice(choiceType, AppendPointContext(host, location))
    }

    private fun buildRouteHereChoice(location: LatLng): ActionChoice {
        val routeContext = RouteToPointContext(host, location)
        return ActionChoice(ActionChoice.Type.ROUTE_HERE, routeContext)
    }

    private fun buildEditPoiChoice(poi: POI): ActionChoice {
        // An empty POI name becomes null so the choice falls back to the type's title.
        return ActionChoice(
            type = ActionChoice.Type.EDIT_POI,
            context = PoiInfoContext(poi, host),
            title = poi.n?.ifEmpty { null },
            markerRes = POIExtension.getMarkerRes(poi.t),
            target = poi,
        )
    }

    private fun buildAddPoiChoice(location: LatLng): ActionChoice {
        // A new POI at the location, not yet in any list, is handed to the edit context.
        val target = POI().apply {
            lat = location.latitude
            lng = location.longitude
        }

        val context = PoiEditContext(target, host)
        return ActionChoice(ActionChoice.Type.ADD_POI, context, target = target)
    }

    private fun buildChangeColorChoice(location: LatLng, segment: EditSegment): ActionChoice {
        // The distance along the route at the anchor point is stored on the choice.
        val distance = host.editor.distanceAt(segment, location)
        val context = ChangeSegmentColorContext(host, segment)
        return ActionChoice(ActionChoice.Type.CHANGE_COLOR, context, target = segment, distance = distance)
    }

    private fun buildMoveSegmentChoice(location: LatLng, segment: EditSegment): ActionChoice {
        val distance = host.editor.distanceAt(segment, location)
        val context = SplitSegmentContext(segment, location, host)
        return ActionChoice(ActionChoice.Type.MOVE, context, target = segment, distance = distance)
    }

    private fun buildDeleteChoice(location: LatLng, target: ControlPoint): ActionChoice {
        // Delete measures on the previous segment first and leaves the distance null for an
        // unlinked point.
        val segment = target.prevSegment ?: target.nextSegment
        val distance = segment?.let { host.editor.distanceAt(it, location) }
        val context = DeletePointContext(host, target)
        return ActionChoice(ActionChoice.Type.DELETE, context, target = target, distance = distance)
    }

    private fun buildMovePointChoice(target: ControlPoint): ActionChoice {
        // Move measures on the next segment first, at the point itself, and defaults to 0.0.
        val segment = target.nextSegment ?: target.prevSegment
        val distance = segment?.let { host.editor.distanceAt(it, target.latLng) } ?: 0.0

        // With no segments, moving targets the route start point rather than a point by index.
        val context = if (host.editor.segments.isNotEmpty()) ModifyContext(target.index, host) else ModifyRouteStartPointContext(host)
        return ActionChoice(ActionChoice.Type.MOVE, context, target = target, distance = distance)
    }
}
