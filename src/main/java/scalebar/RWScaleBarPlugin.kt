package scalebar

import com.mapbox.maps.plugin.scalebar.ScaleBarPluginImpl

/**
 * The app's scale bar, added to the map as a custom plugin; RWMap sets its sizes, units, margins
 * and visibility.
 */
class RWScaleBarPlugin : ScaleBarPluginImpl()
