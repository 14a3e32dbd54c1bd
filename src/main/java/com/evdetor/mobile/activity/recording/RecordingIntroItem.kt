/*
 * One step of the recording intro: it supplies the title, description, padding and optional icon,
 * and finds the view to highlight by its id under the given root view.
 */
package com.evdetor.mobile.activity.recording

import android.view.View
import androidx.annotation.StringRes
import com.evdetor.mobile.actions.intro.IntroItem
import app.ui.Padding

internal class RecordingIntroItem(
    @StringRes override val titleRes: Int,
    @StringRes override val descriptionRes: Int,
    private val views: Int,
    override val padding: Padding = Padding(),
    val iconRes: Int? = null
) : IntroItem() {

    private var selected = false
    override fun isComplete(): Boolean = selected
    /**
     * The view id is resolved on each call against the root view passed in.
     */
    override fun createView(rootView: View): View = rootView.findViewById(views)
}
