/*
 * Builds the account's own heatmap raster tile layer, with id pHeatmap, full opacity, a high tile
 * layer index and a URL carrying fixed color parameters.
 */
package com.evdetor.mobile.fragments.maps

import app.maplayers.RasterTileLayer
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.maps.layers.MapLayer

internal object PersonalHeatmapLayerFactory : () -> RasterTileLayer {
    override fun invoke() = RasterTileLayer(
        id = "pHeatmap",
        null,
        tileUrl = run {
            val colorParams = mapOf(
                "start_color" to "#9174C2",
                "mid_color" to "#8556D6",
                "end_color" to "#4E00D6",
                "midpoint" to "0.33",
                "start_opacity" to "100",
                "mid_opacity" to "220",
                "end_opacity" to "220",
            ).entries.joinToString(separator = "&", transform = PersonalHeatmapParamEncoder)

            // Only the first heatmap key of the current account is used, and Account.get() is read
            // again each time the factory runs.
            val heatmapId = Account.get().heatmaps?.firstOrNull()?.key ?: ""

            "http://heatmap.tileserver.example/v1/map/$heatmapId/normalized/{z}/{x}/{y}.png?$colorParams"
        },
        opacity = 1.0,
        layerIndex = MapLayer.LayerIndex.TilesHigh,
    )
}
