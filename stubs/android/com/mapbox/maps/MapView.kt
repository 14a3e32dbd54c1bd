// Stands in for the Mapbox Maps SDK (com.mapbox.maps.MapView): a plain FrameLayout holding a
// MapboxMap and the map's plugins (gestures, compass, scale bar, logo, attribution, location,
// viewport, camera). Taps, long presses, drags and double taps on the view reach the map's
// listeners and camera as on a real map; nothing is drawn.
package com.mapbox.maps

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.FrameLayout
import com.mapbox.maps.plugin.MapPlugin
import com.mapbox.maps.plugin.Plugin
import com.mapbox.maps.plugin.animation.CameraAnimationsPlugin
import com.mapbox.maps.plugin.attribution.AttributionPlugin
import com.mapbox.maps.plugin.compass.CompassPlugin
import com.mapbox.maps.plugin.gestures.GesturesPlugin
import com.mapbox.maps.plugin.locationcomponent.LocationComponentPlugin
import com.mapbox.maps.plugin.logo.LogoPlugin
import com.mapbox.maps.plugin.scalebar.ScaleBarPluginImpl
import com.mapbox.maps.plugin.viewport.ViewportPlugin

open class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    private val mapboxMap = MapboxMap(context.applicationContext ?: context)
    private val plugins = LinkedHashMap<String, Any>()

    init {
        plugins[Plugin.MAPBOX_GESTURES_PLUGIN_ID] = GesturesPlugin(mapboxMap)
        plugins[Plugin.MAPBOX_COMPASS_PLUGIN_ID] = CompassPlugin()
        plugins[Plugin.MAPBOX_SCALEBAR_PLUGIN_ID] = ScaleBarPluginImpl()
        plugins[Plugin.MAPBOX_LOGO_PLUGIN_ID] = LogoPlugin()
        plugins[Plugin.MAPBOX_ATTRIBUTION_PLUGIN_ID] = AttributionPlugin()
        plugins[Plugin.MAPBOX_CAMERA_PLUGIN_ID] = CameraAnimationsPlugin(mapboxMap)
        val location = LocationComponentPlugin()
        plugins[Plugin.MAPBOX_LOCATION_COMPONENT_PLUGIN_ID] = location
        plugins[Plugin.MAPBOX_VIEWPORT_PLUGIN_ID] = ViewportPlugin(mapboxMap, location)
        plugins.values.forEach { (it as? MapPlugin)?.bind(this) }
        // As the SDK does when no style is given, the map starts loading the default style.
        mapboxMap.loadStyleUri(Style.MAPBOX_STREETS)
    }

    fun getMapboxMap(): MapboxMap = mapboxMap

    fun createPlugin(plugin: Plugin) {
        val instance = (plugin as? Plugin.Custom)?.instance ?: return
        plugins[plugin.id] = instance
        instance.bind(this)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getPlugin(id: String): T? = plugins[id] as T?

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        mapboxMap.setSize(w, h)
    }

    private val gestures: GesturesPlugin get() = getPlugin(Plugin.MAPBOX_GESTURES_PLUGIN_ID)!!

    private val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            val point = mapboxMap.coordinateForPixel(ScreenCoordinate(e.x.toDouble(), e.y.toDouble()))
            return mapboxMap.clickListeners.any { it.onMapClick(point) }
        }

        override fun onLongPress(e: MotionEvent) {
            val point = mapboxMap.coordinateForPixel(ScreenCoordinate(e.x.toDouble(), e.y.toDouble()))
            mapboxMap.longClickListeners.any { it.onMapLongClick(point) }
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (!gestures.getSettings().scrollEnabled) return false
            userInteraction()
            val state = mapboxMap.cameraState
            val center = mapboxMap.pixelForCoordinate(state.center)
            // Each drag step moves the camera at once by the finger's distance. Flings are not
            // handled, so the map stops when the finger lifts, while the SDK keeps it moving.
            mapboxMap.setCamera(CameraOptions.Builder()
                .center(mapboxMap.coordinateForPixel(ScreenCoordinate(center.x + distanceX, center.y + distanceY))).build())
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (!gestures.getSettings().doubleTapToZoomInEnabled) return false
            userInteraction()
            // The zoom goes up by one level at once about the camera center, while the SDK
            // animates the zoom about the tapped point.
            mapboxMap.setCamera(CameraOptions.Builder().zoom(mapboxMap.cameraState.zoom + 1.0).build())
            return true
        }
    })

    private fun userInteraction() {
        getPlugin<ViewportPlugin>(Plugin.MAPBOX_VIEWPORT_PLUGIN_ID)?.onUserInteraction()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean = detector.onTouchEvent(event) || super.onTouchEvent(event)
}
