/*
 * Reacts to a padding change by placing the scale bar, logo and attribution again, then
 * recentering and refitting bounds as the state allows.
 */
package com.evdetor.mobile.fragments.maps

fun RWMap.onPaddingChanged() {
    updateScaleBarMargins()
    updateLogoAndAttribution()
    if (!trackingMode.locked) { updateCamera(false, "setPadding recenter", RWMap.OnReadyPriority.IMMEDIATE, IdentityCameraOptionsMapper) }
    // Pending bounds are refit without animation only when controlsEnabled is exactly false.
    if (viewModel.controlsEnabled.value == false) { pendingBounds?.let { zoomToBounds(it.copy(animated = false)) } }
}
