/*
 * Passed to ResourceOptionsManager.update at startup to set Mapbox tile store usage to
 * read-and-update.
 */
package com.evdetor.mobile

import com.mapbox.maps.ResourceOptions
import com.mapbox.maps.TileStoreUsageMode

internal object TileStoreModeSetter: (ResourceOptions.Builder) -> Unit {
    override fun invoke(builder: ResourceOptions.Builder) {
        builder.tileStoreUsageMode(TileStoreUsageMode.READ_AND_UPDATE)
    }
}
