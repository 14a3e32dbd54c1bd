/*
 * Defines one page of an intro sequence: subclasses supply the description, view and completion
 * check, while the default button configs pair each label with the behaviour it triggers.
 */
package com.evdetor.mobile.actions.intro

import android.view.View
import androidx.annotation.StringRes
import nl.snp.mobile.R
import app.ui.Padding

abstract class IntroItem {
    @get:StringRes
    open val titleRes: Int? = null

    abstract val descriptionRes: Int

    abstract fun createView(root: View): View
    /**
     * When canGoBack is true, this button restarts the sequence instead of dismissing it.
     */
    open fun createDismissButton(canGoBack: Boolean): ButtonConfig {
        return ButtonConfig(
            textRes = if (canGoBack) R.string.start_over else R.string.dismiss,
            behavior = if (canGoBack) ButtonBehavior.StartOver else ButtonBehavior.Dismiss,
        )
    }
    /**
     * When canGoBack is true, the forward button shows finish and dismisses rather than advancing.
     */
    open fun createNextButton(canGoBack: Boolean): ButtonConfig {
        return ButtonConfig(
            textRes = if (canGoBack) R.string.finish else R.string.next,
            behavior = if (canGoBack) ButtonBehavior.Dismiss else ButtonBehavior.Next,
        )
    }

    abstract fun isComplete(): Boolean

    open val padding = Padding()

    class ButtonConfig(
        @StringRes val textRes: Int,
        val behavior: ButtonBehavior
    )
    enum class ButtonBehavior { Next, Dismiss, StartOver }
}
