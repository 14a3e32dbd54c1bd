package com.evdetor.mobile.fragments.searches

import android.view.View
import app.ui.binding.SearchesBinding
import app.maps.prefs.CameraInfo

/** Shows the search view only while the flag is set and the camera is not moving. */
internal class CameraMovingVisibility(
    private val binding: SearchesBinding,
) : (Pair<Boolean, CameraInfo?>) -> Unit {
    override fun invoke(pair: Pair<Boolean, CameraInfo?>) {
        val (shown, camera) = pair
        // A null camera counts as not moving, so only the flag decides visibility then.
        val moving =
            camera?.state == com.evdetor.mobile.view_models.maps.CameraState.Moving
        binding.search.visibility =
            if (!shown || moving) View.GONE else View.VISIBLE
    }
}
