/*
 * Reads a Boolean from any scalar JSON token: nonzero numbers are true, a string is true unless
 * empty or exactly "false" (so "0" reads true), null reads false, and arrays or objects throw; a
 * null Boolean writes as false.
 */
package com.evdetor.mobile.lib.model.api.deserializers

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class CoerciveBooleanTypeAdapter : TypeAdapter<Boolean>() {
	override fun read(read: JsonReader): Boolean {
		return when (read.peek()) {
			JsonToken.BOOLEAN -> read.nextBoolean()
			JsonToken.NUMBER -> read.nextDouble() != 0.0
			JsonToken.STRING -> read.nextString().let { it.isNotEmpty() && it != "false" }
			JsonToken.NULL -> false.also { read.nextNull() }

			else -> error("TRYING TO FEED SOMETHING EXTRA STUPID TO A BOOL " + read.path)
		}
	}

	override fun write(out: JsonWriter, b: Boolean?) {
		out.value(b ?: false)
	}
}
