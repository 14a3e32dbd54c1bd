package com.evdetor.mobile.lib.model.planner

/**
 * Decodes an encoded polyline whose points each carry [dimensions] integer values. Each value is
 * stored as the zigzag-encoded difference to the same value of the previous point, in 5-bit
 * chunks offset by 63 (the Google polyline scheme).
 */
class PolylineDecoder(private val encoded: String, private val dimensions: Int) {
    fun <T> decode(transform: (IntArray) -> T): ArrayList<T> {
        val ret = ArrayList<T>()
        val current = IntArray(dimensions)
        var index = 0
        while (index < encoded.length) {
            for (d in 0 until dimensions) {
                var result = 0
                var shift = 0
                var b: Int
                do {
                    b = encoded[index++].code - 63
                    result = result or ((b and 0x1f) shl shift)
                    shift += 5
                } while (b >= 0x20)
                current[d] += if (result and 1 != 0) (result shr 1).inv() else result shr 1
            }
            ret.add(transform(current.copyOf()))
        }
        return ret
    }
}
