/*
 * Shows the user's pinned routes in the shared route list, and refreshes the list whenever the
 * view model reports a pin change. With an account, each page is requested as favorites for the
 * query; without one, an empty list is set shortly afterwards instead. It uses its own layout and
 * empty-state view, whose button opens the home find link, and pages by each route's favId.
 */
package com.evdetor.mobile.fragments.troutes

import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import com.evdetor.mobile.lib.database.TrouteFilterSpec
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.troutes.Troute
import nl.snp.mobile.R
import app.routes.remote.TrouteFavoritesRequest
import app.ui.EmptyState
import app.resources2.AppUtils

class PinnedTroutesFragment : TrouteListFragment() {

    private val pinnedViewModel by viewModels<PinnedTroutesViewModel>()

    private val emptyState = EmptyState(
            message = R.string.library_empty_title_pinned,
            icon = R.drawable.pin_empty,
            title = R.string.library_empty_text_pinned,
            buttonText = R.string.library_empty_button_pinned,
            onEmptyButtonClicked = {
                startActivity(AppUtils.newUriViewIntent(Uri.parse("example://app/home#find")))
            })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Observed with the fragment itself, not its view, as lifecycle owner.
        pinnedViewModel.pinnedChanges.observe(this) { event ->
            event?.consumeWith { onRefresh() }
        }
    }

    override fun fetchPage(query: String?, filterSpec: TrouteFilterSpec) {
        if (Account.get().hasAccount) {
            sendRequest(TrouteFavoritesRequest(query, null))
        } else {
            // Without an account there is nothing pinned, so show an empty list
            listView?.postDelayed({
                // Posted on the list view after 100 ms; if there is no list view yet, nothing is
                // set.
                setItems(ArrayList(0))
            }, 100)
        }
    }

    override fun updateEmptyText(container: ViewGroup?) {
        if (container != null) {
            activity?.let { emptyState.bind(container, it) }
        }
    }

    override fun findEmptyContainer(): ViewGroup? = view?.findViewById(R.id.v_empty)

    override fun getLayoutResId(): Int = R.layout.fragment_list_with_new_empty

    /**
     * Pinned pages are cursored by the favorite id rather than by the route itself.
     */
    override fun getPagingCursor(troute: Troute): String? = troute.favId

    override fun getListType(): String = "pinned"
}
