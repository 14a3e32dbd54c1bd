/*
 * Builds a POST request to the follows path that creates a follow of an item: the item type, level
 * and item id go through addHeader, and the form body sent is empty.
 */
package app.follow

import app.jobs.net.V3Request
import com.evdetor.mobile.lib.jobs.net.RequestMethod
import com.evdetor.mobile.lib.model.Follow
import com.evdetor.mobile.lib.model.api.FollowResponse
import okhttp3.FormBody

class CreateFollow(
    userId: String,
    level: Follow.Level,
    type: Follow.Type = Follow.Type.User
) : V3Request<FollowResponse>() {
    override fun getPath(): String = "/follows.json"

    init {
        addHeader("follow[item_type]", type.serializedValue)
        addHeader("follow[level]", level.serializedValue)
        addHeader("follow[item_id]", userId)
    }

    override fun getEndpoint() = RequestMethod.PostMethod(FormBody.Builder().build())
}
