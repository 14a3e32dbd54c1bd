/*
 * Fills an empty-state container with text and icon resources, then configures its single button
 * in one of three ways: hidden, a log-in button, or a button that runs a caller-supplied action.
 * Views are found by id inside the container passed to bind, so the instance holds no view
 * references and can be bound again. NoResultsFactory builds a button-less no-results preset,
 * which default creates lazily and then reuses.
 */
package app.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.evdetor.mobile.activity.auth.LoggedOutActivity
import com.evdetor.mobile.lib.model.Account
import nl.snp.mobile.R

/**
 * A null resource id leaves the matching view as it is, so values set earlier on that view stay
 * visible.
 */
class EmptyState(
    private val message: Int? = null,
    private val icon: Int? = null,
    private val title: Int? = null,
    private val buttonText: Int? = null,
    private val showLogInButton: Boolean = true,
    private val titleViewId: Int = R.id.text,
    private val messageViewId: Int = R.id.v_empty_title,
    private val iconViewId: Int = R.id.icon,
    private val buttonViewId: Int = R.id.v_empty_button,
    private val hideButton: Boolean = false,
    private val hideLogInButton: Boolean = false,
    private val onEmptyButtonClicked: () -> Unit = DefaultAction
) {
    /**
     * It is declared as a function object so it can be passed straight to lazy; each invoke builds
     * a new instance with the button hidden.
     */
    object NoResultsFactory : () -> EmptyState {
        override fun invoke(): EmptyState = EmptyState(
            message = R.string.library_empty_title_no_results,
            icon = R.drawable.no_results,
            title = R.string.library_empty_text_no_results,
            hideButton = true
        )
    }

    companion object {
        /**
         * The preset is built on the first read of default; later reads return that same instance.
         */
        private val defaultLazy = lazy(NoResultsFactory)

        val default: EmptyState get() = defaultLazy.value

        private fun onLogInClick(activity: Activity, view: View): Unit =
            LoggedOutActivity.launchLogout(activity)

        /**
         * The view argument is ignored; the click runs the callback stored on the bound instance.
         */
        private fun onButtonClick(emptyState: EmptyState, view: View): Unit =
            emptyState.onEmptyButtonClicked()
    }

    /**
     * This no-op is the default action, so a plain button with no callback does nothing when
     * tapped.
     */
    internal object DefaultAction: () -> Unit {
        override fun invoke() { }
    }

    fun bind(empty: ViewGroup, activity: Activity) {
        title?.let {
            empty.findViewById<TextView>(titleViewId).setText(it)
        }
        message?.let {
            empty.findViewById<TextView>(messageViewId).setText(it)
        }
        icon?.let {
            empty.findViewById<ImageView>(iconViewId).setImageResource(it)
        }

        // hideButton is checked first, so it overrides every log-in setting.
        empty.findViewById<Button>(buttonViewId).apply {
            if (hideButton) {
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE

                // All three conditions are needed: with the defaults and no account, the button
                // shows the log-in text and ignores buttonText and onEmptyButtonClicked.
                if (showLogInButton && !Account.get().hasAccount && !hideLogInButton) {
                    setText(R.string.log_in_button)
                    setOnClickListener { onLogInClick(activity, it) }
                } else {
                    // When buttonText is null, the button keeps the text it already has.
                    buttonText?.let { title ->
                        setText(title)
                    }
                    setOnClickListener { onButtonClick(this@EmptyState, it) }
                }
            }
        }
    }
}
