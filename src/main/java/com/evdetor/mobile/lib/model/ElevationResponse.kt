/*
 * Wraps raw elevation samples, turning sentinel values below -9000 into nulls.
 */
package com.evdetor.mobile.lib.model

class ElevationResponse(val rawEles: ArrayList<Float>) {
    val eles: List<Float?> by lazy {
        rawEles.map { f ->
            if (f > -9000) f else null
        }
    }
}
