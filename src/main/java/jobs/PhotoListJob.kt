package jobs

import app.jobs.net.V3Request
import com.evdetor.mobile.lib.jobs.net.photos.PhotosResponse

/**
 * A user's photos, newest first. The answer is cached, so the list also shows offline.
 */
class PhotoListJob(private val userId: String) : V3Request<PhotosResponse>() {
    override fun getPath(): String = "/users/$userId/photos.json"

    override fun isCacheEnabled(): Boolean = true

    /**
     * A quick refresh shows the cached list when there is one instead of asking the server.
     */
    fun setQuickRefresh(quickRefresh: Boolean): PhotoListJob = apply { setCacheFirst(quickRefresh) }
}
