/*
 * Each banner state pairs a color resource with a text resource and an autoHide flag that defaults
 * to false. Only AutoPaused also sets a sub-text resource.
 */
package com.evdetor.mobile.activity.recording

import nl.snp.mobile.R

enum class BannerState(val color: Int, val text: Int, val subText: Int? = null, val autoHide: Boolean = false) {
    Warmup(R.color.gps_status_acquiring, R.string.aquiring_signal),
    BadGps(R.color.red, R.string.gps_bad),
    /**
     * autoHide is true only here and on the last three reroute states below.
     */
    Ready(R.color.gps_status_ready, R.string.gps_ready, autoHide = true),
    AutoPaused(R.color.dark_transparent, R.string.autopaused, R.string.move_resume),
    RerouteStart(R.color.gps_status_acquiring, R.string.routing_back),
    RerouteFailNoPath(R.color.red, R.string.routing_back_failed, autoHide = true),
    RerouteFailNoNetwork(R.color.red, R.string.reroute_failed_no_network, autoHide = true),
    RerouteSuccess(R.color.gps_status_ready, R.string.routed_back, autoHide = true)
}
