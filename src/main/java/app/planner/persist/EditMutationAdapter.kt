/*
 * Converts edit mutations, whose concrete class varies, to and from JSON. Each one is wrapped with
 * a short tag that names its concrete class, plus its payload. Writing finds the tag from the
 * runtime class. Reading takes the tag, picks the class and hands the same reader to Gson for the
 * payload. Both lookup maps are built lazily from one tag list, so a new mutation type needs just
 * one new pair there.
 */
package app.planner.persist

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.evdetor.mobile.lib.model.api.RWGson
import com.evdetor.mobile.maps.planner.mutations.AddSegmentsMutation
import com.evdetor.mobile.maps.planner.mutations.ChangeSegmentColorMutation
import com.evdetor.mobile.maps.planner.mutations.ChangeSegmentsMutation
import com.evdetor.mobile.maps.planner.mutations.ChangeStartPointMutation
import com.evdetor.mobile.maps.planner.mutations.EditMutation
import com.evdetor.mobile.maps.planner.mutations.EditPOIMutation
import com.evdetor.mobile.maps.planner.mutations.ReplaceSegmentsMutation
import com.evdetor.mobile.maps.planner.mutations.SplitSegmentMutation

class EditMutationAdapter : TypeAdapter<EditMutation>() {
    companion object {
        private val mutationTypes = listOf(
            "add" to AddSegmentsMutation::class.java,
            "rep" to ReplaceSegmentsMutation::class.java,
            "sseg" to SplitSegmentMutation::class.java,
            "cseg" to ChangeSegmentsMutation::class.java,
            "epoi" to EditPOIMutation::class.java,
            "segc" to ChangeSegmentColorMutation::class.java,
            "csp" to ChangeStartPointMutation::class.java
        )

        private val typesByNameLazy = lazy { mutationTypes.toMap() }

        private val namesByTypeLazy = lazy { mutationTypes.map { (k, v) -> v to k }.toMap() }
    }

    // Each mutation is stored as {"t": <type tag>, "p": <payload>}
    override fun read(r: JsonReader): EditMutation {
        r.beginObject()
        // Field order matters: the tag must come before the payload, because the payload class is
        // chosen from the tag before p is read.
        assert(r.nextName() == "t")
        val t = r.nextString()
        assert(r.nextName() == "p")
        val data: EditMutation =
            RWGson.gson.fromJson(r, typesByNameLazy.value[t])
        r.endObject()
        return data
    }

    override fun write(w: JsonWriter, value: EditMutation) {
        val name = namesByTypeLazy.value[value.javaClass]
        if (name != null) {
            w.beginObject()
            w.name("t").value(name)
            // jsonValue inserts Gson's JSON text as it is, so the payload is nested as a JSON
            // object rather than a quoted string.
            w.name("p").jsonValue(RWGson.gson.toJson(value))
            w.endObject()
        }
    }
}
