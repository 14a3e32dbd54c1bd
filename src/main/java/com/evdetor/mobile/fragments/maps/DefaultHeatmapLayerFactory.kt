/*
 * Builds the shared heatmap raster tile layer with id gHeatmap, full opacity and a tile URL
 * carrying fixed color parameters.
 */
package com.evdetor.mobile.fragments.maps

import app.maplayers.RasterTileLayer

internal object DefaultHeatmapLayerFactory : () -> RasterTileLayer {
    override fun invoke() = RasterTileLayer(
        id = "gHeatmap",
        null,
        tileUrl = run {
            // Each entry becomes key=value with the value URL-encoded, so the # in each hex color
            // is escaped; entries are joined by & in the map's insertion order.
            val colorParams = mapOf(
                "start_color" to "#A1E6E6",
                "mid_color" to "#E64560",
                "end_color" to "#E60026",
                "midpoint" to "0.2",
                "start_opacity" to "60",
                "mid_opacity" to "120",
                "end_opacity" to "200",
            ).entries.joinToString(separator = "&", transform = DefaultHeatmapParamEncoder)

            "http://heatmap.tileserver.example/v1/map/default/normalized/{z}/{x}/{y}.png?$colorParams"
        },
        opacity = 1.0,
    )
}
