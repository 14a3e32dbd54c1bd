/*
 * Search against a fixed path: each string entry in params becomes a "search[key]" header, and
 * null or non-string entries are skipped.
 */
package app.routes.remote

import android.os.Bundle

class TrouteSearchRequest(path: String?, params: Bundle) : PagedTrouteRequest(path) {
	override fun getPath(): String = "/find/search.json"

	init {
		val keys = params.keySet()
		keys.forEach {
			val value = params.getString(it)
			if (value != null)
				addHeader("search[$it]", value)
		}
	}

}
