/*
 * Turns edit mutations into tagged JSON strings and back, so that mutations of different classes
 * can be stored as text. write looks up the runtime class to get its tag and serializer, then
 * wraps the payload as {"t":tag,"p":payload}. read depends on that exact layout: it takes the tag
 * from before the first comma and the payload up to the final closing brace. Both lazy maps are
 * built from the one types list.
 */
package com.evdetor.mobile.maps.planner.mutations

import app.storage.JsonHolder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlin.reflect.KClass

class MutationSerializer {
    @Serializable
    class Type(val t: String)

    companion object {
        // Each mutation class with its short type tag and serializer
        private val types: List<Pair<KClass<*>, Pair<String, KSerializer<*>>>> = listOf(
            AddSegmentsMutation::class to ("add" to AddSegmentsMutation.serializer()),
            ReplaceSegmentsMutation::class to  ("rep" to  ReplaceSegmentsMutation.serializer()),
            SplitSegmentMutation::class to ("sseg" to SplitSegmentMutation.serializer()),
            ChangeSegmentsMutation::class to ("cseg" to ChangeSegmentsMutation.serializer()),
            EditPOIMutation::class to ("epoi" to EditPOIMutation.serializer()),
            ChangeSegmentColorMutation::class to ("segc" to ChangeSegmentColorMutation.serializer()),
            ChangeStartPointMutation::class to ("csp" to ChangeStartPointMutation.serializer())
        )

        val instance = MutationSerializer()

        private val mapFromName: Map<String, KSerializer<*>> by lazy { types.map { it.second }.toMap() }
        private val mapToName: Map<KClass<*>, Pair<String, KSerializer<*>>> by lazy { types.toMap() }
    }

    // Reads the leading "t" entry as the type tag, then decodes the payload that follows "p":
    fun read(src: String): EditMutation {
        // For {"t":"csp","p":{...}}, the text from index 1 up to the first comma is "t":"csp",
        // which is wrapped in braces again so that only the tag is decoded.
        val t = JsonHolder.json.decodeFromString(Type.serializer(), "{${src.substring(1 until src.indexOf(","))}}").t
        val b = mapFromName[t] as KSerializer<EditMutation>
        // The payload starts three characters after the first p": and stops before the last
        // character, which drops the outer closing brace.
        return JsonHolder.json.decodeFromString(b, src.substring(src.indexOf("p\":") + 3 until src.length - 1))
    }

    fun write(value: EditMutation): String {
        // The lookup matches the exact runtime class, so an unregistered class gives an empty
        // string instead of an exception.
        val p = mapToName[value::class]?: return ""
        return "{\"t\":\"${p.first}\",\"p\":" + JsonHolder.json.encodeToString(p.second as KSerializer<EditMutation>, value) + "}"
    }
}
