/*
 * Reads and writes a segment summary as a JSON object. Each key is an integer id as a string, and
 * each value is a two-element array of speed then samples. For example, {"3":[12.5,40]} becomes
 * key 3 with speed 12.5 and samples 40. Subclasses supply only how to take the map out of T and
 * how to build T from it.
 */
package com.evdetor.mobile.lib.model.api.deserializers

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.evdetor.mobile.lib.model.tracks.UserSummary

abstract class UserSummaryTypeAdapterBase<T> : TypeAdapter<T>() {
    override fun read(rd: JsonReader): T? {
        // A JSON null is consumed and yields null rather than an empty summary.
        if(rd.peek() == JsonToken.NULL) {
            rd.nextNull()
            return null
        }

        rd.beginObject()

        val segments = mutableMapOf<Int, UserSummary.Segment>()

        while(rd.hasNext()) {
            // A key that is not an integer makes toInt throw NumberFormatException. If a key
            // repeats, the later entry overwrites the earlier one.
            val typeId = rd.nextName().toInt()

            rd.beginArray()
            // The array order is speed then samples, matching write. Any extra element makes
            // endArray fail.
            val speed = rd.nextDouble()
            val samples = rd.nextInt()
            rd.endArray()

            segments[typeId] = UserSummary.Segment(samples, speed)
        }

        rd.endObject()

        return make(segments)
    }

    override fun write(wr: JsonWriter, obj: T?) {
        if(obj == null) {
            wr.nullValue()
            return
        }

        wr.beginObject()

        for((key, segment) in getSegments(obj)) {
            wr.name(key.toString())
            wr.beginArray()
            wr.value(segment.speed)
            wr.value(segment.samples)
            wr.endArray()
        }

        wr.endObject()
    }

    abstract fun getSegments(summary: T): Map<Int, UserSummary.Segment>
    abstract fun make(segments: Map<Int, UserSummary.Segment>): T
}
