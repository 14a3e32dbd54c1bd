/*
 * Wraps a count of seconds as an inline value that is parcelled as a single long and read by Gson
 * from either a number of seconds or an hh:mm:ss string. The nested adapter always writes the
 * plain number back, so a duration read from a string is written out as a number.
 */
package com.evdetor.mobile.lib.model.troutes

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

import logging.Logger2

import kotlin.jvm.JvmInline
import kotlin.math.pow

/**
 * Duration, in seconds
 */
@JvmInline
value class TripDuration(
    val value: Long
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(value)
    }

    class LocalTypeAdapter : TypeAdapter<TripDuration?>() {
        override fun read(reader: JsonReader): TripDuration? {
            return when (reader.peek()) {
                JsonToken.NUMBER -> TripDuration(reader.nextLong())
                JsonToken.STRING -> {
                    var seconds: Long = 0

                    // The string needs at least three colon-separated parts; only the last three
                    // are read, as hours, minutes and seconds.
                    val hhMMss = reader.nextString().split(":").toTypedArray()

                    for (i in 0..2) {
                        // For "01:02:03" the loop adds 3*1, then 2*60, then 1*3600, giving 3723
                        // seconds.
                        seconds += (hhMMss[2 - i].toInt() * 60.0.pow(i).toInt()).toLong()
                    }

                    TripDuration(seconds)
                }
                // nextNull consumes the null token so the reader can move past it.
                JsonToken.NULL -> null.also { reader.nextNull() }
                else -> null.apply {
                    Logger2.warn("read: could not parse ${reader.peek()}, expected number or string")
                }
            }
        }

        override fun write(writer: JsonWriter, value: TripDuration?) {
            if (value != null) {
                writer.value(value.value)
            } else writer.nullValue()
        }
    }

    companion object CREATOR : Parcelable.Creator<TripDuration> {
        /**
         * Reads back the single long that writeToParcel wrote.
         */
        override fun createFromParcel(parcel: Parcel): TripDuration = TripDuration(parcel.readLong())

        override fun newArray(size: Int): Array<TripDuration?> = arrayOfNulls(size)
    }
}
