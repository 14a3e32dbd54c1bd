/*
 * Maps each surface group to its Android resources: a name string, a longer label, a short label
 * and an 18dp icon, each for Paved, Unpaved and Unknown.
 */
package app.storage

import com.evdetor.mobile.lib.model.tracks.SurfaceGroup
import nl.snp.mobile.R

/**
 * Each when has no else branch and must cover every group, so adding a group means adding a branch
 * to each of these four mappings.
 */
fun SurfaceGroup.getNameRes(): Int = when (this) {
    SurfaceGroup.Paved -> R.string.n_paved
    SurfaceGroup.Unpaved -> R.string.n_unpaved
    SurfaceGroup.Unknown -> R.string.n_unknown
}

fun SurfaceGroup.getLabelRes(): Int = when (this) {
    SurfaceGroup.Paved -> R.string.paved_surface
    SurfaceGroup.Unpaved -> R.string.unpaved_surface
    SurfaceGroup.Unknown -> R.string.unknown_surface
}

fun SurfaceGroup.getShortLabelRes(): Int = when (this) {
    SurfaceGroup.Paved -> R.string.paved
    SurfaceGroup.Unpaved -> R.string.unpaved
    SurfaceGroup.Unknown -> R.string.unknown
}

fun SurfaceGroup.getIconRes(): Int = when (this) {
    SurfaceGroup.Paved -> R.drawable.ic_surface_paved_18dp
    SurfaceGroup.Unpaved -> R.drawable.ic_surface_unpaved_18dp
    SurfaceGroup.Unknown -> R.drawable.ic_surface_unknown_18dp
}
