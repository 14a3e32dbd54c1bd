/*
 * Three coarse surface categories: Paved, Unpaved and Unknown.
 */
package com.evdetor.mobile.lib.model.tracks

enum class SurfaceGroup {
    Paved,
    Unpaved,
    Unknown,
}
