/*
 * Holds the photos content URI, empty until initUri runs. Unlike DevicesContract, the field is
 * publicly writable.
 */
package app.provider

import android.net.Uri
import android.provider.BaseColumns
import providers.Authorities

object PhotosContract : BaseColumns {

    private var scheme = "content://"
    private var path = "photos"
    @JvmField
    var contentUri: Uri = Uri.EMPTY

    @JvmStatic
    fun initUri() {
        contentUri = Uri.parse(scheme + Authorities.PHOTOS + '/' + path)
    }

}
