/*
 * Builds a request that lists follows, with no endpoint override, optionally asking for users as
 * an extra and filtering by one followable.
 */
package app.follow

import app.jobs.net.V3Request
import com.evdetor.mobile.lib.model.Follow
import com.evdetor.mobile.lib.model.api.FollowsResponse

class ListFollows(
    withUsers: Boolean = true,
    followable: Follow.Followable? = null
) : V3Request<FollowsResponse>() {
    override fun getPath(): String = "/follows.json"

    init {
        // Set by default, so callers must pass false to leave the users extra out.
        if (withUsers) addHeader("extras", "users")
        // With no followable, neither item filter is added.
        if (followable != null) {
            addHeader("item_id", followable.followId)
            addHeader("item_type", followable.followType.serializedValue)
        }
    }
}
