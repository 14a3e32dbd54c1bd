/*
 * Builds a CombinedTroute by reading a Troute with Gson's Troute adapter and pairing it with its
 * full details; writing emits only a JSON null and a debug log line.
 */
package com.evdetor.mobile.lib.model.api.deserializers

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.evdetor.mobile.lib.model.misc.CombinedTroute
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteFull
import logging.Logger2

class CombinedTrouteTypeAdapter(gson: Gson) : TypeAdapter<CombinedTroute>() {
	companion object {
		val factory = object : TypeAdapterFactory {
			@Suppress("UNCHECKED_CAST")
			override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
				if (!CombinedTroute::class.java.isAssignableFrom(type.rawType)) {
					return null
				}

				return CombinedTrouteTypeAdapter(gson) as TypeAdapter<T>
			}
		}
	}

	/**
	 * Looked up from the Gson passed to the factory, so any adapters registered there for Troute
	 * apply here too.
	 */
	private val trouteAdapter: TypeAdapter<Troute> = gson.getAdapter(Troute::class.java)

	override fun read(reader: JsonReader): CombinedTroute {
		val troute = trouteAdapter.read(reader)
		// When the Troute has no full details, an empty TrouteFull is used; either way its id is
		// then set to the Troute's path.
		val trouteFull = troute.full ?: TrouteFull()
		trouteFull.id = troute.path
		return CombinedTroute(troute, trouteFull)
	}

	override fun write(out: JsonWriter, value: CombinedTroute) {
		Logger2.debug("write: not implemented")
		out.nullValue()
	}
}
