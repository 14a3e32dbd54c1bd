// Stands in for the Mapbox Maps SDK's style utilities (com.mapbox.maps.extension.style.utils).
package com.mapbox.maps.extension.style.utils

import com.mapbox.bindgen.Value

/** The plain Kotlin value a Value holds (Long, Double, String, Boolean, List or Map). */
fun Value.unwrapToAny(): Any? = contents
