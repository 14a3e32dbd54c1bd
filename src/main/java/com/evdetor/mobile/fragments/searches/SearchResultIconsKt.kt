/*
 * Maps each keyword result type to its row icon drawable, and Keyword and Default share the
 * default icon. The when has no else branch, so it must cover every type to compile, and a new
 * type needs a branch here.
 */
package com.evdetor.mobile.fragments.searches

import com.evdetor.mobile.lib.model.searches.KeywordSearchResultType
import nl.snp.mobile.R

fun KeywordSearchResultType.getIconRes(): Int = when(this) {
    KeywordSearchResultType.Keyword -> R.drawable.ic_explore_type_default
    KeywordSearchResultType.Place -> R.drawable.ic_explore_type_place
    KeywordSearchResultType.Route -> R.drawable.ic_explore_type_route
    KeywordSearchResultType.Club -> R.drawable.ic_explore_type_club
    KeywordSearchResultType.Point -> R.drawable.ic_explore_type_point
    KeywordSearchResultType.User -> R.drawable.ic_explore_type_user
    KeywordSearchResultType.Region -> R.drawable.ic_explore_type_region
    KeywordSearchResultType.Collection -> R.drawable.ic_explore_type_collection

    KeywordSearchResultType.Default -> R.drawable.ic_explore_type_default
}
