package segments

import app.jobs.net.JsonRequest
import com.evdetor.mobile.lib.jobs.net.segments.SegmentResponse

/**
 * One segment with its track, by id or slug.
 */
class SegmentRequest(private val idOrSlug: String) : JsonRequest<SegmentResponse>() {
    override fun getPath(): String = "/segments/$idOrSlug.json"

    override fun isCacheEnabled(): Boolean = true

    /**
     * With force set, a cached segment is shown without asking the server.
     */
    fun forceCache(force: Boolean): SegmentRequest = apply { setCacheFirst(force) }
}
