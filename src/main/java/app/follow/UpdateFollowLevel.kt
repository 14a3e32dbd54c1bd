/*
 * Builds a PUT request that changes an existing follow's level: the follow id is formatted into
 * the path, the level goes through addHeader, and the form body is empty.
 */
package app.follow

import app.jobs.net.V3Request
import com.evdetor.mobile.lib.jobs.net.RequestMethod
import com.evdetor.mobile.lib.model.Follow
import com.evdetor.mobile.lib.model.api.FollowResponse
import okhttp3.FormBody

class UpdateFollowLevel(private val followId: String, level: Follow.Level) : V3Request<FollowResponse>() {
    override fun getPath(): String = "/follows/%1\$s.json".format(followId)

    init {
        addHeader("follow[level]", level.serializedValue)
    }

    override fun getEndpoint() = RequestMethod.PutMethod(FormBody.Builder().build())
}
