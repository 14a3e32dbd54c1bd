package com.evdetor.mobile.fragments.maps

fun RWMap.onPaddingChanged() {
    updateScaleBarMarginsOn()
    updateLogoAndAttributionOn()
    // Recentering under the new padding is skipped while tracking is locked.
    if (!getTrackingModeOf().locked) { updateCameraOn(false, reason = "setPadding recenter", priority = RWMap.OnReadyPriority.IMMEDIATE, mapper = IdentityCameraOptionsMapper) }
    // A null controlsEnabled counts as enabled. Pending bounds are reapplied without animation to
    // fit the new padding.
    if (getViewModelOf().controlsEnabled.value == false) { getPendingBoundsOf()?.let { zoomToBoundsOn(it.copy(animated = false)) } }
}
