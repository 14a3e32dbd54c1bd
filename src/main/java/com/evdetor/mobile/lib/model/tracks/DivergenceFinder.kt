package com.evdetor.mobile.lib.model.tracks

import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.TrackPosition
import app.track.nextOrNull

/**
 *  First point in each very close to the last in each
 *
 *   |  |  |  |
 *   /  |  |  |
 *  |   |  |  |
 *  |  \  |  |
 *  |  |  \  |
 */
class DivergenceFinder(private val first: Iterator<TrackPosition>, private val second: Iterator<TrackPosition>, private val proximity: Double = 10.0) {
    class DivergencePoint(val pos: LatLng, val offDist: Double, val pct: Double, val dist: Double) {}
    class DivergenceData(val data: DivergencePoint, val isFromFirst: Boolean) {}

    // the "current" segment is [0] -> [1]
    private var fPair = listOfNotNull(first.nextOrNull(), first.nextOrNull()).toMutableList()
    private var sPair = listOfNotNull(second.nextOrNull(), second.nextOrNull()).toMutableList()
    private var lastOn: DivergenceData? = null

    /**
     * If the end of one pair's segment is within proximity of the other pair's segment, slide that
     * pair forward one point and return the match.
     */
    private fun advanceGeneric(list: MutableList<TrackPosition>, otherPair: List<TrackPosition>, iterator: Iterator<TrackPosition>): DivergencePoint? {
        if(otherPair.size < 2 || list.size < 2) {return null}

        val onPt = pointIsOn(list[1], otherPair[0], otherPair[1])
        if(onPt != null) {
            // is it on the current list[0] -> [1] segment?
            // advance the one we were on.  current is the shared point.
            // new one is the end.
            list[0] = list.removeLast()
            // An exhausted iterator leaves one point here, so later calls for this pair return
            // null.
            iterator.nextOrNull()?.let { list.add(it) }
        }
        return onPt
    }

    private fun pointIsOn(pnt: TrackPosition, seg1: TrackPosition, seg2: TrackPosition): DivergencePoint? {
        val pt0 = seg1.pos
        val pt1 = seg2.pos
        val pt = pnt.pos
        if(pt0 == null || pt1 == null || pt == null) { return null }

        val pct = pt.parameterAlongSegment(pt0, pt1, false)
        // Allows 0.1% overshoot past either end so shared endpoints still match.
        if(pct >= -0.001 && pct <= 1.001) {
            // the value is on the segment (fudge factor)
            // find the distance to the point on the seg.
            val onSeg = pt0.linearInterpolateTo(pt1, pct)
            val dist = pt.distanceTo(onSeg)
            // e.g. dists 100 and 200 at pct 0.25 give 125.
            val edist = seg1.dist + (seg2.dist - seg1.dist) * pct

            // close == this matchs with us, if it's too long, we never found divergence
            if (dist < proximity) {
                return DivergencePoint(onSeg, dist, pct, edist)
            }
        }

        return null
    }

    fun process(): DivergenceData? {
        // Fallback when nothing ever matches: the first track's first point.
        lastOn = fPair.firstOrNull()?.pos?.let { DivergenceData(DivergencePoint(it, 0.0, 0.0, fPair.firstOrNull()!!.dist), true) }
        // first segment is kinda special... we want '1st' to be earlier in the first track, so we start there.
        do {
            val i = advance()
            lastOn = i ?: lastOn
        } while(i != null)

        return lastOn
    }

    private fun advance(): DivergenceData? {
        // advance fPair
        var fp = advanceFirst()
        if (fp == null) {
            // advance sPair
            fp = advanceSecond()
        }

        return fp
    }

    private fun advanceFirst(): DivergenceData? {
        // if we advance fPair, we're looking at sPair. (which is sPair[0] == sPair[1] on start?)
        val np = advanceGeneric(fPair, sPair, first)
        // The match lies on the second track's segment, hence false.
        return np?.let { DivergenceData(it, false) }
    }

    private fun advanceSecond(): DivergenceData? {
        val np = advanceGeneric(sPair, fPair, second)
        return np?.let { DivergenceData(it, true) }
    }
}
