/*
 * Gson adapter that writes a typed id as its string value and reads a JSON string back through an
 * IdMaker, turning JSON null into null.
 */
package com.evdetor.mobile.lib.model.ids

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

abstract class IdTypeAdapter<T: BaseId, U>(private val maker: U): TypeAdapter<T>() where U: IdMaker<out T> {
    override fun write(writer: JsonWriter, value: T?) {
        if (value?.value != null) {
            writer.value(value.value)
        } else {
            writer.nullValue()
        }
    }

    override fun read(reader: JsonReader): T? {
        return if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            null
        } else {
            // A value the maker rejects also comes back null.
            maker.make(reader.nextString())
        }
    }
}
