/*
 * Holds the trip events URI, empty until initUri builds it from the main authority with a
 * trip_events path.
 */
package app.provider

import android.net.Uri
import android.provider.BaseColumns
import providers.Authorities

object TripEventsContract: BaseColumns {
    @JvmField
    var contentUri: Uri = Uri.EMPTY

    @JvmStatic
    fun initUri() {
        contentUri = Uri.parse("content://${Authorities.AUTHORITY}/trip_events")
    }
}
