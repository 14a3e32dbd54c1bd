/*
 * Requests one experience's JSON with caching enabled. If an earlier response carries a package,
 * its id is sent in the previous header, and pack reads the package from this request's own
 * response.
 */
package data.experience

import app.jobs.net.V3Request
import com.evdetor.mobile.lib.model.experiences.ExperiencePackage
import com.evdetor.mobile.lib.model.experiences.ExperienceResponse

class ExperienceRequest(private val experienceId: String, response: ExperienceResponse?) :
    V3Request<ExperienceResponse>() {
    init {
        response?.pack?.also { addHeader("previous", it.id) }
    }

    override fun getPath(): String = "/experiences/$experienceId.json"

    override fun isCacheEnabled(): Boolean = true

    /**
     * Null whenever the response or its pack is null.
     */
    val pack: ExperiencePackage?
        get() = response?.pack
}
