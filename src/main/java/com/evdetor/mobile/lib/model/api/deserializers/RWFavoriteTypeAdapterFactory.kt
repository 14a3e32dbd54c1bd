/*
 * Gson factory for RWFavorite and its subtypes. It reads through Gson's next adapter for the type
 * and returns the favorite's normalized value. It writes through that same adapter without
 * changes.
 */
package com.evdetor.mobile.lib.model.api.deserializers

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.evdetor.mobile.lib.model.RWFavorite

class RWFavoriteTypeAdapterFactory : TypeAdapterFactory {
    override fun <T : Any?> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        if(!RWFavorite::class.java.isAssignableFrom(type.rawType)) {
            return null
        }

        // getDelegateAdapter skips this factory. The delegate is therefore the adapter Gson would
        // otherwise use, and calling it cannot recurse back into this factory.
        val delegateAdapter = gson.getDelegateAdapter(this, type)
        return object : TypeAdapter<T>() {
            override fun read(rd: JsonReader): T? {
                val favorite = delegateAdapter.read(rd) as RWFavorite?
                return favorite?.normalized as T?
            }

            override fun write(out: JsonWriter, obj: T) {
                delegateAdapter.write(out, obj)
            }
        }
    }
}
