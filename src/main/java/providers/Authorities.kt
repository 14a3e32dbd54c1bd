package providers

import android.content.Context
import android.net.Uri

/**
 * The authorities of the app's content providers and the routes provider's URIs. They are made from the
 * package name, so init runs first (it also sets the contracts' URIs): in the Application and in each provider's onCreate (providers are
 * created before the Application's onCreate). Running it again changes nothing.
 */
object Authorities {
    @JvmField var AUTHORITY = ""
    @JvmField var TILES = ""
    @JvmField var PHOTOS = ""
    @JvmField var DEVICES = ""

    @JvmField var CONTENT_URI: Uri = Uri.EMPTY
    @JvmField var TROUTE_CONTENT_URI: Uri = Uri.EMPTY
    @JvmField var RROUTE_CONTENT_URI: Uri = Uri.EMPTY
    @JvmField var POINT_CONTENT_URI: Uri = Uri.EMPTY

    @JvmStatic
    fun init(context: Context) {
        val pkg = context.packageName
        AUTHORITY = "$pkg.routes"
        TILES = "$pkg.tiles"
        PHOTOS = "$pkg.photos"
        DEVICES = "$pkg.devices"
        CONTENT_URI = Uri.parse("content://$AUTHORITY")
        TROUTE_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI, "routes")
        RROUTE_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI, "rroutes")
        POINT_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI, "points")
        app.provider.DevicesContract.initUri()
        app.provider.PhotosContract.initUri()
        app.provider.TilesContract.initUri()
        app.provider.TripEventsContract.initUri()
    }
}
