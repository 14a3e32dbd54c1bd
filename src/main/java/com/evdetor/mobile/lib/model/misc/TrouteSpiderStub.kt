/*
 * Copies a Troute's start, end, id and type. It also offers a helper that groups timestamps into
 * trip segments, starting a new segment wherever the gap exceeds two hours in milliseconds.
 */
package com.evdetor.mobile.lib.model.misc

import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteRemoteId

class TrouteSpiderStub(t: Troute) {
    companion object {
        /**
         * Expects ascending times; a time not after the current segment's end is ignored. Empty
         * input gives an empty list. For example, 0, 1h and 4h give [0:1h] and [4h:4h].
         */
        fun generateSegments(timestamps: Iterable<Long>): List<TripTimeSegment> {
            val segments: ArrayList<TripTimeSegment> = ArrayList()
            for (time in timestamps) {
                if (segments.lastOrNull() == null) {
                    segments.add(TripTimeSegment(time, time))
                }
                val seg = segments.last()
                if (time > seg.end) {
                    if (time - seg.end > 2 * 3600 * 1000) {
                        segments.add(TripTimeSegment(time, time))
                    } else {
                        seg.end = time
                    }
                }
            }
            return segments
        }
    }

    class TripTimeSegment {
        val start: Long
        var end: Long

        constructor(start: Long, end: Long) {
            this.start = start
            this.end = end
        }

        /**
         * Integer division truncates, so 0:5500 prints as 5s.
         */
        override fun toString(): String  = "TripTimeSegment($start:$end ${(end - start) / 1000}s)"
    }

    var startedAt: Long = t.started
    var endedAt = t.started + 1000 * t.duration
    var trouteId: TrouteRemoteId? = t.id
    var trouteType: Troute.Type = t.type
}
