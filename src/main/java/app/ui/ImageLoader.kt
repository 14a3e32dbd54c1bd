/*
 * Builds Picasso requests that share a placeholder and an error drawable. Loads from a URI or URL
 * may be limited to the cache when the app is offline, but resource loads never are. A null URL
 * falls back to the no_image resource.
 */
package app.ui

import app.main.RWAppHelper
import android.net.Uri
import com.evdetor.mobile.RWApp
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import nl.snp.mobile.R

object ImageLoader {
    fun createRequest(offline: Boolean, placeholder: Int = R.color.gray_E7, error: Int = R.drawable.no_image,
                      loader: (Picasso) -> RequestCreator
    ): RequestCreator {
        val picasso = Picasso.get()

        val request = loader(picasso)
            .placeholder(placeholder)
            .error(error)

        // Both the caller's flag and the app state must be true before Picasso is limited to
        // cached copies and skips the network.
        if (offline && RWAppHelper.isOffline) {
            request.networkPolicy(NetworkPolicy.OFFLINE)
        }

        return request
    }

    @JvmStatic
    fun loadResource(resource: Int): RequestCreator {
        return createRequest(
            false,
            loader = {
                it.load(resource)
            }
        )
    }

    @JvmStatic
    fun loadUri(uri: Uri?): RequestCreator {
        return createRequest(
            true,
            loader = {
                it.load(uri)
            }
        )
    }

    @JvmStatic
    fun loadUrl(url: String?): RequestCreator {
        return if (url != null) {
            createRequest(
                true,
                loader = {
                    it.load(url)
                }
            )
        } else {
            // A null URL loads the same drawable that also serves as the error image.
            loadResource(R.drawable.no_image)
        }
    }
}
