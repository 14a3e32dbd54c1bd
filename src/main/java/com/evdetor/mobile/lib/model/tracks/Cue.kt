/*
 * Models a route cue with an action, note, distance, track index and x/y coordinates. Gson reads
 * it through SerializedName and kotlinx.serialization through SerialName. Under kotlinx, the
 * action travels as its display text through CueActionSerializer, which matches text
 * case-insensitively and falls back to GENERIC. Derived properties build a LatLng from the
 * coordinates and classify the action as a turn or a right turn.
 */
package com.evdetor.mobile.lib.model.tracks

import com.google.gson.annotations.SerializedName
import com.evdetor.mobile.core.model.LatLng
import java.util.Locale
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable
data class Cue(
        @SerializedName("t") @SerialName("t") val action: CueAction,
        @SerializedName("n") @SerialName("n") val note: String = "",
        @SerializedName("d") @SerialName("d") val distance: Double = 0.0,
        @SerializedName("i") @SerialName("i") val trackIndex: Int = -1,
        val x: Double = 0.0,
        val y: Double = 0.0
) {
    /**
     * Construct a generic cue with default values
     */
    constructor(): this(action = CueAction.GENERIC)

    /**
     * Excluded from both serializers; the delegate field is also marked JVM-transient, so Gson
     * skips it. It is built once, with y as latitude and x as longitude.
     */
    @Transient
    @delegate:kotlin.jvm.Transient
    val latLng: LatLng by lazy { LatLng(y, x) }

    /**
     * Counts slight and sharp right turns as well as plain RIGHT.
     */
    val isRight: Boolean
        get() = action == CueAction.RIGHT || action == CueAction.SLIGHT_RIGHT || action == CueAction.SHARP_RIGHT
    /**
     * Only the six left and right variants count; STRAIGHT and UTURN do not.
     */
    val isTurn: Boolean
        get() = action == CueAction.LEFT || action == CueAction.RIGHT || action == CueAction.SLIGHT_LEFT || action == CueAction.SLIGHT_RIGHT || action == CueAction.SHARP_LEFT || action == CueAction.SHARP_RIGHT
    val actionText: String
        get() = action.text

    /**
     * Gson maps constants through SerializedName, while kotlinx.serialization uses
     * CueActionSerializer and writes the text value.
     */
    @Serializable(with = CueActionSerializer::class)
    enum class CueAction(val text: String) {
        @SerializedName("Left") LEFT("Left"),
        @SerializedName("Right") RIGHT("Right"),
        @SerializedName("Straight") STRAIGHT("Straight"),
        @SerializedName("Uturn") UTURN("Uturn"),
        @SerializedName("Danger") DANGER("Danger"),
        @SerializedName("Water") WATER("Water"),
        @SerializedName("Food") FOOD("Food"),
        @SerializedName("First Aid") FIRSTAID("First Aid"),
        @SerializedName("Climb") CLIMB("Climb"),
        @SerializedName("Summit") SUMMIT("Summit"),
        @SerializedName("Valley") VALLEY("Valley"),
        @SerializedName("Sprint") SPRINT("Sprint"),
        @SerializedName("1st Category") CAT1("1st Category"),
        @SerializedName("2nd Category") CAT2("2nd Category"),
        @SerializedName("3rd Category") CAT3("3rd Category"),
        @SerializedName("4th Category") CAT4("4th Category"),
        @SerializedName("Hors Category") HC("Hors Category"),
        @SerializedName("Control") CONTROL("Control"),
        @SerializedName("Slight Left") SLIGHT_LEFT("Slight Left"),
        @SerializedName("Slight Right") SLIGHT_RIGHT("Slight Right"),
        @SerializedName("Sharp Left") SHARP_LEFT("Sharp Left"),
        @SerializedName("Sharp Right") SHARP_RIGHT("Sharp Right"),
        @SerializedName("Generic") GENERIC("Generic"),
    }

    class CueActionSerializer : KSerializer<CueAction> {
        override val descriptor: SerialDescriptor
            get() = PrimitiveSerialDescriptor("CueActionSerializer", PrimitiveKind.STRING)

        companion object {
            // Keys are each constant's text, lowercased with the default locale. For example,
            // "Slight Left" is stored as "slight left".
            private val cMap = CueAction.values().map { it.text.lowercase(Locale.getDefault()) to it }.toMap()
            // Lowercases the input the same way before the lookup, so "SLIGHT LEFT" gives
            // SLIGHT_LEFT, and unknown text such as "Merge" gives GENERIC.
            fun fromString(string: String): CueAction = cMap[string.lowercase(Locale.getDefault())] ?: CueAction.GENERIC
            fun toString(action: CueAction) = action.text
        }

        override fun deserialize(decoder: Decoder): CueAction = fromString(decoder.decodeString())
        /**
         * Writes the original mixed-case text, for example "First Aid", which fromString reads
         * back to the same constant.
         */
        override fun serialize(encoder: Encoder, obj: CueAction) = encoder.encodeString(toString(obj))

        /**
         * Unlike fromString, this does not lowercase the key, so get("Left") misses the stored
         * "left" and returns GENERIC.
         */
        operator fun get(key: String): CueAction = cMap[key] ?: CueAction.GENERIC
    }
}
