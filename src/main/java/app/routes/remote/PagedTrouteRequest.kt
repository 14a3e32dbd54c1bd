/*
 * Streams a paged troute response. In the top-level object, "results" is read item by item,
 * "results_count" becomes the total, and any other field is skipped. Inside each item, a "type"
 * field names the key that holds the troute. Other fields go to parseExtraField, which subclasses
 * can override to return setters that are applied to the parsed troute. The collected list and the
 * count end up in result2.
 */
package app.routes.remote

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.evdetor.mobile.lib.jobs.net.PagedResultsResponse
import com.evdetor.mobile.lib.model.api.RWGson
import com.evdetor.mobile.lib.model.troutes.Troute
import java.io.InputStreamReader

abstract class PagedTrouteRequest(path: String?) : TrouteListRequest(path) {
	private val results = mutableListOf<Troute>()

	private fun readResult(reader: JsonReader) {
		reader.beginObject()

		val setters = mutableListOf<(Troute) -> Unit>()
		var result: Troute? = null
		var key: String? = null

		while (reader.hasNext()) {
			val name = reader.nextName()

			// The "type" field names the key under which the troute itself is stored
			when {
				name == "type" -> {
					key = reader.nextString()
				}
				// This matches only if "type" came earlier in the same object; until then key is
				// null, so a payload that arrives first falls through to parseExtraField.
				name == key -> {
					result = RWGson.gson.fromJson(reader, Troute::class.java)
				}
				else -> {
					parseExtraField(name, reader)?.let { setters.add(it) }
				}
			}
		}

		reader.endObject()

		// An item with no payload is dropped, and its setters are discarded.
		if (result != null) {
			setters.forEach { it(result) }
			result.finalizeRemoteRead(Troute.Type.fromString(key), false)

			results.add(result)
		}
	}

	override fun parseReader(isr: InputStreamReader) {
		var outerCount = 0
		JsonReader(isr).use {
			it.beginObject()
			while (it.peek() == JsonToken.NAME) {
				val name = it.nextName()

				if (name == "results") {
					it.beginArray()
					while (it.peek() != JsonToken.END_ARRAY) {
						readResult(it)
					}
					it.endArray()
				} else if (name == "results_count") {
					outerCount = RWGson.gson.fromJson(it, Int::class.java)
				} else {
					it.skipValue()
				}
			}
			it.endObject()
		}

		result2 = PagedResultsResponse(outerCount, results)
	}

	/**
	 * Overrides must consume exactly one value from reader; a returned setter runs only once the
	 * item's troute has been parsed.
	 */
	protected open fun parseExtraField(key: String, reader: JsonReader): ((Troute) -> Unit)? {
		reader.skipValue()
		return null
	}
}
