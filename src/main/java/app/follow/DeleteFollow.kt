/*
 * Builds a DELETE request for one follow, with its id formatted into the path.
 */
package app.follow

import app.jobs.net.V3Request
import com.evdetor.mobile.lib.jobs.net.RequestMethod
import com.evdetor.mobile.lib.model.api.V3SuccessResponse

class DeleteFollow(val followId: String) : V3Request<V3SuccessResponse>() {
    override fun getPath(): String = "/follows/%1\$s.json".format(followId)
    override fun getEndpoint() = RequestMethod.DeleteMethod
}
