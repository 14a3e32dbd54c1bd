/*
 * Map UI helpers. One turns a view's padded corners into screen coordinates. Another builds a
 * short text summary of what changed between two camera snapshots. Two more map the surface and
 * track enums to string resources.
 */
package app.ui2

import android.view.View
import androidx.annotation.StringRes
import app.maps.prefs.CameraInfo
import app.ui.Padding
import com.mapbox.maps.ScreenCoordinate
import com.evdetor.mobile.lib.model.searches.SurfaceComposition
import com.evdetor.mobile.lib.model.searches.TrackType
import nl.snp.mobile.R

// Gets the 4 inset corners of the view.
fun View.insetCorners(inset: Padding): List<ScreenCoordinate> {
    // The view's x and y include its translation and are relative to its parent. For example,
    // x=10, width=100 and a left and right inset of 5 give corner x values of 15 and 105.
    val x = this.x.toDouble()
    val y = this.y.toDouble()

    // The corners are listed clockwise, starting at the top-left corner.
    return listOf(
        ScreenCoordinate(x + inset.left, y + inset.top),
        ScreenCoordinate(x + width - inset.right, y + inset.top),
        ScreenCoordinate(x + width - inset.right, y + height - inset.bottom),
        ScreenCoordinate(x + inset.left, y + height - inset.bottom),
    )
}

/**
 * When prev is null, each non-null field counts as changed and is listed.
 */
fun CameraInfo.diff(prev: CameraInfo?): String? {
    val diffs = mutableListOf<String>()

    if (state != prev?.state) {
        diffs.add("state: $state")
    }

    // Position and safe bounds are compared but not listed.
    if (position != prev?.position) {
    }

    if (safeBounds != prev?.safeBounds) {
    }

    if (target != prev?.target) {
        diffs.add("target: $target")
    }

    if (ready != prev?.ready) {
        diffs.add("ready: $ready")
    }

    if (willMoveToDisplayedLocation != prev?.willMoveToDisplayedLocation) {
        diffs.add("willMove: $willMoveToDisplayedLocation")
    }

    // A snapshot with no listed change gives null rather than an empty string. For example, if
    // only target and ready differ, the result is "target: …, ready: …" in that order.
    if (diffs.isEmpty()) {
        return null
    } else {
        return diffs.joinToString(", ")
    }
}

@StringRes
fun SurfaceComposition.labelRes(): Int {
    // This when has no else branch, so a new enum constant will not compile until it gets a label.
    return when (this) {
        SurfaceComposition.Paved -> R.string.paved
        SurfaceComposition.MostlyPaved -> R.string.mostly_paved
        SurfaceComposition.MixedSurfaces -> R.string.mixed_surfaces
        SurfaceComposition.MostlyUnpaved -> R.string.mostly_unpaved
        SurfaceComposition.Unpaved -> R.string.unpaved
    }
}

@StringRes
fun TrackType.labelRes(): Int {
    return when (this) {
        // Unknown is shown with the unavailable label instead of a track type name.
        TrackType.Unknown -> R.string.unavailable
        TrackType.PointToPoint -> R.string.point_to_point_titlecase
        TrackType.OutAndBack -> R.string.out_and_back
        TrackType.Loop -> R.string.loop
    }
}
