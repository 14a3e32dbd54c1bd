/*
 * Reads a Long from any scalar JSON token, turning booleans into 1 or 0 and null or unparsable
 * strings into 0, and throwing for arrays or objects.
 */
package com.evdetor.mobile.lib.model.api.deserializers

import com.google.gson.JsonParseException
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import logging.Logger2

class CoerciveLongTypeAdapter : TypeAdapter<Long>() {
	override fun read(read: JsonReader): Long {
		when (read.peek()) {
			JsonToken.BOOLEAN -> return if (read.nextBoolean()) 1L else 0L
			JsonToken.NUMBER -> {
				try {
					return read.nextLong()
				} catch (e: NumberFormatException) {
					val double = read.nextDouble()
					val ret = double.toLong()
					Logger2.info("CoerciveLongTypeAdapter.read: Expected long, got $double, truncating to $ret (${read.path})")
					return ret
				}
			}
			JsonToken.STRING -> {
				val string = read.nextString()
				try {
					// "42" gives 42, while "4.2" or "abc" is logged and read as 0.
					return string.toLong()
				} catch (e: Exception) {
					Logger2.info("CoerciveLongTypeAdapter.read: Expected long, got \"$string\" (${read.path})")
				}
				return 0L
			}
			JsonToken.NULL -> {
				read.nextNull()
				return 0L
			}
			else -> throw JsonParseException("TRYING TO FEED SOMETHING EXTRA STUPID (${read.peek()}) TO A LONG " + read.path)
		}
	}

	override fun write(out: JsonWriter, l: Long?) {
		out.value(l)
	}
}
