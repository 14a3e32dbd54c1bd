// Stands in for the Mapbox Maps SDK's camera animations plugin (com.mapbox.maps.plugin.animation).
// Eases are applied at once: the camera takes the target in one step, so there is never a running
// animator to cancel.
package com.mapbox.maps.plugin.animation

import com.mapbox.common.Cancelable
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.plugin.MapPlugin
import com.mapbox.maps.plugin.Plugin

class CameraAnimationsPlugin internal constructor(private val map: MapboxMap) : MapPlugin {
    fun cancelAllAnimators() {}

    @JvmOverloads
    fun easeTo(cameraOptions: CameraOptions, animationOptions: MapAnimationOptions? = null): Cancelable {
        map.setCamera(cameraOptions)
        return Cancelable {}
    }
}

class MapAnimationOptions private constructor(val duration: Long?) {
    class Builder {
        private var duration: Long? = null
        fun duration(duration: Long) = apply { this.duration = duration }
        fun build() = MapAnimationOptions(duration)
    }

    companion object {
        inline fun mapAnimationOptions(block: Builder.() -> Unit): MapAnimationOptions = Builder().apply(block).build()
    }
}

@JvmOverloads
fun MapboxMap.easeTo(cameraOptions: CameraOptions, animationOptions: MapAnimationOptions? = null): Cancelable =
    cameraAnimationsPlugin { easeTo(cameraOptions, animationOptions) } as Cancelable

val MapView.camera: CameraAnimationsPlugin get() = getPlugin(Plugin.MAPBOX_CAMERA_PLUGIN_ID)!!
