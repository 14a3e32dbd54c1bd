/*
 * Maps Troute.Type to and from a JSON string. A string token is passed to Troute.Type.fromString.
 * Any other token, JSON null included, is logged, skipped and passed on as null. Writing emits
 * typeName, or JSON null.
 */
package com.evdetor.mobile.lib.model.api.deserializers

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.evdetor.mobile.lib.model.troutes.Troute
import logging.Logger2

class TrouteTypeTypeAdapter : TypeAdapter<Troute.Type?>() {
    override fun read(reader: JsonReader): Troute.Type? {
        // parse the string from the api as a troute type
        val type = reader.peek()
        val value = if(type === JsonToken.STRING) {
            reader.nextString()
        } else {
            Logger2.warn("read: Invalid value type for troute type: $type")
            // skipValue consumes the unexpected token, so the reader is left on the next value
            // instead of being stuck.
            reader.skipValue()
            null
        }

        return Troute.Type.fromString(value)
    }

    override fun write(writer: JsonWriter, type: Troute.Type?) {
        if(type != null) {
            writer.value(type.typeName)
        } else {
            writer.nullValue()
        }
    }
}
