/*
 * Gson factory for RWUser and its subtypes, where reading and writing take different paths.
 * Incoming JSON is parsed as UserData and wrapped in a new RWUser. Outgoing objects are written by
 * Gson's next adapter for the requested type.
 */
package com.evdetor.mobile.lib.model.api.deserializers

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.evdetor.mobile.lib.model.UserData
import com.evdetor.mobile.lib.model.users.RWUser

class RWUserTypeAdapterFactory : TypeAdapterFactory {
    override fun <T : Any?> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        if(!RWUser::class.java.isAssignableFrom(type.rawType)) {
            return null
        }

        val writerDelegate = gson.getDelegateAdapter(this, type)
        // Reading uses the UserData adapter rather than the delegate, so incoming JSON must have
        // UserData's shape.
        val readerDelegate = gson.getAdapter(UserData::class.java)
        return object : TypeAdapter<T>() {
            override fun read(rd: JsonReader): T? {
                val userData = readerDelegate.read(rd)
                // If the read yields null, null is returned and no RWUser is built.
                val rwUser = userData?.let { RWUser(it) }
                return rwUser as T?
            }

            override fun write(out: JsonWriter, obj: T) {
                writerDelegate.write(out, obj)
            }
        }
    }
}
