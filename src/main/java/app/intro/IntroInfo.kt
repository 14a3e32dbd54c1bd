package app.intro

import android.view.View
import com.evdetor.mobile.actions.intro.IntroItem
import com.evdetor.mobile.views.HilightView

/**
 * An intro that ShowIntroAction walks through: its steps in order, the view in the host layout
 * that draws the highlight, and what happens when the intro ends (with the step it ended on, or
 * null when no step was shown).
 */
interface IntroInfo {
    fun getSteps(): List<IntroItem>

    fun findHighlight(rootView: View): HilightView?

    fun onStepChanged(root: View?, step: ShowIntroAction.IntroStep?)
}
