/*
 * Points a raster DEM source builder at the Mapbox terrain elevation tileset, which supplies
 * heights for 3D terrain.
 */
package com.evdetor.mobile.fragments.maps

import com.mapbox.maps.extension.style.sources.generated.RasterDemSource

object TerrainDemSourceConfigurer: (RasterDemSource.Builder) -> Unit {
    override fun invoke(it: RasterDemSource.Builder) {
        it.url("mapbox://mapbox.mapbox-terrain-dem-v1")
    }
}
