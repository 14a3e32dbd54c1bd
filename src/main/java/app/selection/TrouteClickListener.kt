package app.selection

import android.view.View
import com.evdetor.mobile.lib.model.troutes.Troute

/**
 * Told when a route or trip row (or its menu button, the anchor view) is clicked.
 */
fun interface TrouteClickListener {
    fun onTrouteClick(troute: Troute, anchorView: View)
}
