/*
 * Turns a POI type code into a drawable resource id for its map marker. Codes below 12 use a small
 * switch, and anything else goes to the generic icon. Codes from 12 upward read NORMALIZED_ICONS,
 * so the array order and the type codes must move together. The trailing numbers in the array are
 * array indices; the type code is that index plus 12.
 */
package com.evdetor.mobile.lib.model.tracks

import nl.snp.mobile.R

class POIExtension {
    companion object {
        // Types from 12 up index NORMALIZED_ICONS by offset
        @JvmStatic
        fun getMarkerRes(poiType: Int): Int = when {
            // Negative codes also take this branch and get the generic icon.
            poiType < 12 -> {
                when (poiType) {
                    // Only codes 3 and 10 have their own icons below 12.
                    3 -> R.drawable.poi_camping
                    10 -> R.drawable.poi_lodging
                    else -> R.drawable.poi_generic
                }
            }
            else -> NORMALIZED_ICONS[poiType - 12]
        }

        /**
         * 40 entries cover type codes 12 through 51, for example the POI default 17 reads index 5,
         * poi_generic, and 51 reads index 39, poi_bikeshare. A code of 52 or more is past the end
         * and throws ArrayIndexOutOfBoundsException.
         */
        val NORMALIZED_ICONS = intArrayOf(
            R.drawable.poi_parking,        // 0
            R.drawable.poi_food,           // 1
            R.drawable.poi_viewpoint,      // 2
            R.drawable.poi_restroom,       // 3
            R.drawable.poi_generic,        // 4
            R.drawable.poi_generic,        // 5
            R.drawable.poi_generic,        // 6
            R.drawable.poi_generic,        // 7
            R.drawable.poi_aidstation,     // 8
            R.drawable.poi_bar,            // 9
            R.drawable.poi_bikeshop,       // 10
            R.drawable.poi_bikeparking,    // 11
            R.drawable.poi_conveniencestore, // 12
            R.drawable.poi_firstaid,       // 13
            R.drawable.poi_hospital,       // 14
            R.drawable.poi_picnicarea,     // 15
            R.drawable.poi_trailhead,      // 16
            R.drawable.poi_geocache,       // 17
            R.drawable.poi_water_tap,      // 18
            R.drawable.poi_control,        // 19
            R.drawable.poi_winery,         // 20
            R.drawable.poi_start,          // 21
            R.drawable.poi_stop,           // 22
            R.drawable.poi_finish,         // 23
            R.drawable.poi_atm,            // 24
            R.drawable.poi_caution,        // 25
            R.drawable.poi_coffee,         // 26
            R.drawable.poi_ferry,          // 27
            R.drawable.poi_gas,            // 28
            R.drawable.poi_library,        // 29
            R.drawable.poi_monument,       // 30
            R.drawable.poi_park,           // 31
            R.drawable.poi_segment_start,  // 32
            R.drawable.poi_segment_end,    // 33
            R.drawable.poi_shopping,       // 34
            R.drawable.poi_shower,         // 35
            R.drawable.poi_summit,         // 36
            R.drawable.poi_swimming,       // 37
            R.drawable.poi_transit,        // 38
            R.drawable.poi_bikeshare,      // 39
        )
    }
}
