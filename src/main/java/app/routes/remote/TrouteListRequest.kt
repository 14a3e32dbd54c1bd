/*
 * Base for troute list requests: after parsing, each result takes the request's type when getType
 * returns one, then is finalized for remote read with that type.
 */
package app.routes.remote

import androidx.annotation.CallSuper
import app.jobs.net.PagedRequest
import com.evdetor.mobile.lib.jobs.net.PagedResultsResponse
import com.evdetor.mobile.lib.model.troutes.Troute

abstract class TrouteListRequest(path: String?) : PagedRequest<PagedResultsResponse<Troute>, Troute>(path) {
	open fun getType(): Troute.Type? {
		return type
	}

	private var type: Troute.Type? = null

	@CallSuper
	override fun onResultParsed() {
		result2?.results?.let { list ->
			list.forEach { r ->
				getType()?.let { type -> r.type = type }
				r.finalizeRemoteRead(r.type, false)
			}
		}
	}
}
