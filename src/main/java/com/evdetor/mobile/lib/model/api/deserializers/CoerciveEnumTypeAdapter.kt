/*
 * Maps enum constants to and from JSON strings, honouring @SerializedName values and alternates
 * and falling back to a supplied default instead of failing on unknown input.
 */
package com.evdetor.mobile.lib.model.api.deserializers

import com.google.gson.TypeAdapter
import com.google.gson.annotations.SerializedName
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import logging.Logger2

class CoerciveEnumTypeAdapter<T : Enum<T>>(classOfT: Class<T>, val default: T) : TypeAdapter<T>() {
	private val nameToConstant = HashMap<String, T>()
	private val constantToName = HashMap<T, String>()

	/**
	 * Example: a constant annotated with value "foo" and alternate "f" reads from "foo" or "f" and
	 * writes as "foo"; unannotated constants use their declared name, and lookups are
	 * case-sensitive.
	 */
	init {
		for (constant in classOfT.enumConstants!!) {
			var name = constant.name
			val annotation = classOfT.getField(name).getAnnotation(SerializedName::class.java)

			if (annotation != null) {
				name = annotation.value
				for (alternate in annotation.alternate) {
					nameToConstant[alternate] = constant
				}
			}

			nameToConstant[name] = constant
			constantToName[constant] = name
		}
	}

	override fun read(reader: JsonReader): T {
		val token = reader.peek()
		if (token == JsonToken.STRING) {
			val name = reader.nextString()
			return nameToConstant[name] ?: default.also {
				Logger2.warn("read: Expected keyword search result type, got '$name'")
			}
		} else {
			reader.skipValue()
			Logger2.warn("read: Expected keyword search result type, got $token")
			return default
		}

	}

	override fun write(writer: JsonWriter, e: T?) {
		writer.value(e?.let { e -> constantToName[e] })
	}
}
