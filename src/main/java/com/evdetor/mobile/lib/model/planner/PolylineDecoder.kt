package com.evdetor.mobile.lib.model.planner

/**
 * Decodes an encoded polyline whose points carry [dimensions] values each. Every value is stored
 * as a zig-zag varint in 5-bit chunks offset by 63 and delta-coded against the previous point's
 * value, as in the usual polyline encoding generalised to any number of values per point.
 */
class PolylineDecoder(private val encoded: String, private val dimensions: Int) {
    fun <T> decode(block: (IntArray) -> T): ArrayList<T> {
        val results = ArrayList<T>()
        val current = IntArray(dimensions)
        var index = 0
        while (index < encoded.length) {
            for (d in 0 until dimensions) {
                var result = 0
                var shift = 0
                var b: Int
                do {
                    // A truncated string ends the decode with the complete points read so far.
                    if (index >= encoded.length) return results
                    b = encoded[index++].code - 63
                    result = result or ((b and 0x1f) shl shift)
                    shift += 5
                } while (b >= 0x20)
                current[d] += if (result and 1 != 0) (result shr 1).inv() else result shr 1
            }
            results.add(block(current.copyOf()))
        }
        return results
    }
}
