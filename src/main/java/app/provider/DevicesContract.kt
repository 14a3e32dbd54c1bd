/*
 * Holds the devices content URI, which stays Uri.EMPTY until initUri builds it from the devices
 * authority and path.
 */
package app.provider

import android.net.Uri
import android.provider.BaseColumns
import providers.Authorities

object DevicesContract : BaseColumns {

    private var scheme = "content://"
    private var path = "devices"
    var contentUri: Uri = Uri.EMPTY
        private set

    @JvmStatic
    fun initUri() {
        contentUri = Uri.parse(scheme + Authorities.DEVICES + '/' + path)
    }
}
