package com.evdetor.mobile.fragments.searches

import android.view.View
import app.ui.binding.SearchesBinding
import app.ui.binding.SearchesErrorBinding
import com.evdetor.mobile.model.explore.ExploreError

/** Shows the error containers and binds the error into each error view, or hides the containers when there is no error. */
internal class ExploreErrorHandler(
    private val binding: SearchesBinding,
    private val errorBindings: List<SearchesErrorBinding>,
    private val fragment: SearchesFragment,
) : (ExploreError?) -> Unit {
    override fun invoke(error: ExploreError?) {
        if (error != null) {
            binding.listErrorContainer.visibility = View.VISIBLE
            binding.trayErrorContainer.visibility = View.VISIBLE
            // Every binding in the list gets the same error; an empty list only toggles
            // visibility.
            errorBindings.forEach { fragment.showError(error, it) }
        } else {
            // A null error hides both containers and leaves the error views unbound.
            binding.listErrorContainer.visibility = View.GONE
            binding.trayErrorContainer.visibility = View.GONE
        }
    }
}
