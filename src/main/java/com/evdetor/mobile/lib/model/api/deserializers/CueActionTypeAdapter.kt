/*
 * Reads and writes nullable cue actions as JSON strings through Cue.CueActionSerializer, passing
 * JSON null through as null in both directions.
 */
package com.evdetor.mobile.lib.model.api.deserializers

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.evdetor.mobile.lib.model.tracks.Cue

class CueActionTypeAdapter : TypeAdapter<Cue.CueAction?>() {
	override fun read(rd: JsonReader): Cue.CueAction? {
		if (rd.peek() == JsonToken.NULL) {
			rd.nextNull()
			return null
		}

		// Any non-null token is read with nextString, which also accepts numbers but throws for
		// arrays, objects and booleans.
		return Cue.CueActionSerializer.fromString(rd.nextString())
	}

	override fun write(wr: JsonWriter, action: Cue.CueAction?) {
		when (action) {
			null -> wr.nullValue()
			else -> wr.value(Cue.CueActionSerializer.toString(action))
		}
	}
}
