/*
 * Totals span lengths per surface group, counting null surfaces as Unknown, sorted by group.
 */
package com.evdetor.mobile.lib.model.tracks

fun List<TrackSpan<SurfaceType?>>.summarized(): List<Pair<SurfaceGroup, Double>> = this
    .groupBy { it.value?.group ?: SurfaceGroup.Unknown }
    .mapValues { (_, spans) -> spans.fold(0.0) { total, span -> total + span.length } }
    .toList()
    .sortedBy { it.first }
