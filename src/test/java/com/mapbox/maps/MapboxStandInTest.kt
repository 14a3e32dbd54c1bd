package com.mapbox.maps

import android.app.Application
import android.graphics.Color
import android.os.Looper
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.style.expressions.dsl.generated.has
import com.mapbox.maps.extension.style.layers.addLayer
import com.mapbox.maps.extension.style.layers.addLayerBelow
import com.mapbox.maps.extension.style.layers.generated.LineLayer
import com.mapbox.maps.extension.style.layers.generated.lineLayer
import com.mapbox.maps.extension.style.layers.generated.symbolLayer
import com.mapbox.maps.extension.style.layers.getLayer
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.layers.generated.circleLayer
import com.mapbox.maps.extension.style.sources.generated.geoJsonSource
import com.mapbox.maps.extension.style.utils.unwrapToAny
import com.mapbox.maps.plugin.locationcomponent.LocationConsumer
import com.mapbox.maps.plugin.locationcomponent.LocationProvider
import com.mapbox.maps.plugin.locationcomponent.location
import com.mapbox.maps.plugin.viewport.ViewportStatus
import com.mapbox.maps.plugin.viewport.data.FollowPuckViewportStateOptions
import com.mapbox.maps.plugin.viewport.viewport
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Mapbox stand-in keeps what the code adds to a style and answers queries from it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MapboxStandInTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun styleKeepsLayersAndQueriesFindTheirFeatures() {
        val view = MapView(RuntimeEnvironment.getApplication())
        view.layout(0, 0, 800, 600)
        val map = view.getMapboxMap()
        idle()
        val style = map.getStyle()!!

        val line = Feature.fromGeometry(LineString.fromLngLats(listOf(Point.fromLngLat(4.0, 52.0), Point.fromLngLat(4.01, 52.01))))
        line.addStringProperty("rw.id", "t1")
        style.addSource(geoJsonSource("track") { featureCollection(FeatureCollection.fromFeature(line)) })
        style.addLayer(lineLayer("track-layer", "track") { lineWidth(3.0) })
        style.addLayerBelow(symbolLayer("icons", "track") { filter(has { literal("iid") }) }, "track-layer")
        assertEquals(listOf("icons", "track-layer"), style.styleLayers.map { it.id })

        (style.getLayer("track-layer") as LineLayer).lineColor(Color.RED)
        assertEquals("rgba(255, 0, 0, 1.0)", style.getLayer("track-layer")!!.getProperty("line-color"))

        map.setCamera(CameraOptions.Builder().center(Point.fromLngLat(4.005, 52.005)).zoom(14.0).build())
        val mid = map.pixelForCoordinate(Point.fromLngLat(4.005, 52.005))
        assertEquals(400.0, mid.x, 1e-6)
        assertEquals(300.0, mid.y, 1e-6)

        var found: List<QueriedFeature>? = null
        val box = ScreenBox(ScreenCoordinate(mid.x - 10, mid.y - 10), ScreenCoordinate(mid.x + 10, mid.y + 10))
        map.queryRenderedFeatures(RenderedQueryGeometry(box), RenderedQueryOptions(null, null)) { found = it.value }
        idle()
        // The line layer finds the track; the icon layer's filter wants "iid", which the line lacks.
        assertEquals(listOf("t1"), found!!.map { it.feature.getStringProperty("rw.id") })

        style.removeStyleLayer("track-layer")
        assertEquals(true, style.removeStyleSource("track").isError)
        style.removeStyleLayer("icons")
        assertEquals(true, style.removeStyleSource("track").isValue)
    }

    @Test
    fun clustersExpandAndTheViewportFollowsThePuck() {
        val view = MapView(RuntimeEnvironment.getApplication())
        view.layout(0, 0, 800, 600)
        val map = view.getMapboxMap()
        idle()
        val style = map.getStyle()!!
        val points = listOf(0.0, 0.001, 0.002).map { Feature.fromGeometry(Point.fromLngLat(10.0 + it, 50.0)) }
        style.addSource(geoJsonSource("pts") { featureCollection(FeatureCollection.fromFeatures(points)); cluster(true); clusterMaxZoom(12); clusterRadius(37) })
        style.addLayer(circleLayer("pts-layer", "pts") { circleRadius(14.0) })
        map.setCamera(CameraOptions.Builder().center(Point.fromLngLat(10.001, 50.0)).zoom(5.0).build())

        var found: List<QueriedFeature>? = null
        map.queryRenderedFeatures(RenderedQueryGeometry(ScreenCoordinate(400.0, 300.0)), RenderedQueryOptions(null, null)) { found = it.value }
        idle()
        val cluster = found!!.single().feature
        assertEquals(true, cluster.getBooleanProperty("cluster"))
        assertEquals(3, cluster.getNumberProperty("point_count").toInt())
        var expansion: Any? = null
        map.getGeoJsonClusterExpansionZoom("pts", cluster) { expansion = it.value?.value?.unwrapToAny() }
        idle()
        assertEquals(true, (expansion as Long) > 5)

        var consumer: LocationConsumer? = null
        view.location.setLocationProvider(object : LocationProvider {
            override fun registerLocationConsumer(locationConsumer: LocationConsumer) { consumer = locationConsumer }
            override fun unRegisterLocationConsumer(locationConsumer: LocationConsumer) { consumer = null }
        })
        view.location.updateSettings { enabled = true }
        view.viewport.transitionTo(view.viewport.makeFollowPuckViewportState(FollowPuckViewportStateOptions.Builder().zoom(15.0).build()))
        consumer!!.onLocationUpdated(Point.fromLngLat(4.9, 52.37))
        assertEquals(4.9, map.cameraState.center.longitude(), 1e-9)
        assertEquals(15.0, map.cameraState.zoom, 1e-9)
        view.viewport.idle()
        assertEquals(ViewportStatus.Idle, view.viewport.status)
    }
}
