/*
 * Road classes whose ordinal is their wire code, as the binary comments show. byIndex and the
 * serializer both map codes through ordinal order, so inserting, removing or reordering entries
 * shifts the code of every later entry. There are 38 entries, codes 0 through 37.
 */
package com.evdetor.mobile.lib.model.tracks

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Suppress("unused")
enum class RoadClass {
    motorway,       // 0b000000
    trunk,          // 0b000001
    primary,        // 0b000010
    secondary,      // 0b000011
    tertiary,       // 0b000100
    unclassified,   // 0b000101
    residential,    // 0b000110
    motorway_link,  // 0b000111
    trunk_link,     // 0b001000
    primary_link,   // 0b001001
    secondary_link, // 0b001010
    tertiary_link,  // 0b001011
    living_street,  // 0b001100
    service,        // 0b001101
    pedestrian,     // 0b001110
    track,          // 0b001111
    bus_guideway,   // 0b010000
    escape,         // 0b010001
    raceway,        // 0b010010
    road,           // 0b010011
    busway,         // 0b010100
    footway,        // 0b010101
    bridleway,      // 0b010110
    steps,          // 0b010111
    corridor,       // 0b011000
    path,           // 0b011001
    sidewalk,       // 0b011010
    crossing,       // 0b011011
    cycleway,       // 0b011100
    lane,           // 0b011101
    opposite,       // 0b011110

    opposite_lane,  // 0b011111
    opposite_track, // 0b100000
    share_busway,   // 0b100001
    opposite_share_busway, // 0b100010

    shared_lane,    // 0b100011

    other,          // 0b100100
    platform;       // 0b100101

    companion object {
        /**
         * Returns null for codes below 0 or above 37 instead of throwing.
         */
        fun byIndex(i: Int): RoadClass? = values().getOrNull(i)
    }

    class StrIntSerializer: KSerializer<RoadClass> {
        /**
         * The value travels as a string holding a decimal number, not as the entry name.
         */
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("SurfaceType", PrimitiveKind.STRING)

        override fun deserialize(decoder: Decoder): RoadClass {
            // A non-numeric string throws NumberFormatException from toInt, while a number out of
            // range falls back to other, for example "5" gives unclassified and "99" gives other.
            return values().getOrNull(decoder.decodeString().toInt()) ?: other
        }

        override fun serialize(encoder: Encoder, value: RoadClass) {
            // For example cycleway, ordinal 28, is written as "28".
            encoder.encodeString(value.ordinal.toString())
        }
    }
}
