package app.provider

import android.net.Uri
import android.provider.BaseColumns
import app.config.Authorities

object TripEventsContract: BaseColumns {
    @JvmField
    var contentUri: Uri = Uri.EMPTY

    @JvmStatic
    fun initUri() {
        contentUri = Uri.parse("content://${Authorities.TRIP_EVENTS}/trip_events")
    }
}
