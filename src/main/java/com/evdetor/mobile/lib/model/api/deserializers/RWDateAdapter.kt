/*
 * Parses dates from ISO 8601 strings, falling back to a yyyy-MM-dd pattern, or from numbers taken
 * as epoch milliseconds; writing produces ISO 8601 text or JSON null.
 */
package com.evdetor.mobile.lib.model.api.deserializers

import com.google.gson.JsonParseException
import com.google.gson.TypeAdapter
import com.google.gson.internal.bind.util.ISO8601Utils
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.text.ParseException
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RWDateAdapter : TypeAdapter<Date?>() {
	override fun read(rd: JsonReader): Date? {
		return when (rd.peek()) {
			JsonToken.STRING -> {
				val s = rd.nextString()
				try {
					ISO8601Utils.parse(s, ParsePosition(0))
				} catch (e: ParseException) {
					try {
						shortDateFormat.parse(s)
					} catch (e: ParseException) {
						// Only a string that fails both formats raises JsonParseException.
						throw JsonParseException("Un-parsable date: $s")
					}
				}
			}
			JsonToken.NUMBER -> Date(rd.nextLong())
			else -> {
				rd.skipValue()
				null
			}
		}
	}

	override fun write(out: JsonWriter, date: Date?) {
		if (date == null || out.value(ISO8601Utils.format(date)) == null) {
			out.nullValue()
		}
	}

	companion object {
		/**
		 * Locale.US keeps pattern parsing independent of the device's default locale.
		 */
		private val shortDateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
	}
}
