/*
 * Lists the explore search error states, each pairing a title and a body string resource; only
 * Offline also carries a Uri into the app's settings.
 */
package com.evdetor.mobile.model.explore

import android.net.Uri
import nl.snp.mobile.R

enum class ExploreError(val title: Int, val content: Int, val uri: Uri? = null) {
    NoResults(R.string.no_results, R.string.no_results_body),
    Offline(R.string.offline_enabled, R.string.you_can_turn_this_off, Uri.parse("rwgps://app/settings/")),
    Network(R.string.noNetworkTitle, R.string.noNetworkBody),
}
