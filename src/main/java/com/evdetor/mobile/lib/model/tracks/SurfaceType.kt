/*
 * Enumerates road surface kinds, each with a stable integer key and a coarse paved, unpaved or
 * unknown group, and converts them to and from those keys for JSON. Keys sit in three separate
 * ranges, 0–8 paved, 49–70 unpaved and 92–99 other, leaving gaps between them.
 */
package com.evdetor.mobile.lib.model.tracks

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Entries that omit the group get Unpaved, so paved and other entries must name their group
 * explicitly.
 */
enum class SurfaceType(val key: Int, val group: SurfaceGroup = SurfaceGroup.Unpaved) {
    // paved
    paved(0, SurfaceGroup.Paved),
    asphalt(1, SurfaceGroup.Paved),
    chipseal(2, SurfaceGroup.Paved),
    concrete(3, SurfaceGroup.Paved),
    concrete_lanes(4, SurfaceGroup.Paved),
    concrete_plates(5, SurfaceGroup.Paved),
    paving_stones(6, SurfaceGroup.Paved),
    sett(7, SurfaceGroup.Paved),
    paved_unknown(8, SurfaceGroup.Paved),

    // unpaved
    artificial_turf(49),
    clay(50),
    unhewn_cobblestone(51),
    cobblestone(52),
    metal(53),
    wood(54),
    stepping_stons(55),
    unpaved(56),
    compacted(57),
    fine_gravel(58),
    gravel(59),
    rock(60),
    pebblestone(61),
    ground(62),
    dirt(63),
    earth(64),
    grass(65),
    grass_paver(66),
    mud(67),
    sand(68),
    woodchips(69),
    unpaved_unknown(70),

    // other
    carpet(92, SurfaceGroup.Unknown),
    acrylic(93, SurfaceGroup.Unknown),
    metal_grid(94, SurfaceGroup.Unknown),
    s_other(95, SurfaceGroup.Unknown),
    snow(96, SurfaceGroup.Unknown),
    ice(97, SurfaceGroup.Unknown),
    salt(98, SurfaceGroup.Unknown),
    unknown(99, SurfaceGroup.Unknown);

    companion object {
        /**
         * Built once from all entries. Keys must stay unique, since associateBy keeps only the
         * last entry for a repeated key.
         */
        private val keyMap = values().associateBy(SurfaceType::key)

        /**
         * Returns null for a key no entry has, e.g. 42.
         */
        fun byKey(i: Int) = keyMap[i]
    }

    class IntSerializer : KSerializer<SurfaceType> {

        override val descriptor: SerialDescriptor
            = PrimitiveSerialDescriptor("SurfaceType", PrimitiveKind.INT)

        /**
         * Unrecognised integers decode to unknown instead of failing, e.g. 42 gives unknown (99),
         * so a rules file with newer keys still loads.
         */
        override fun deserialize(decoder: Decoder): SurfaceType =
           (SurfaceType.byKey(decoder.decodeInt()) ?: unknown)

        /**
         * Writes the key, so serialize and deserialize round-trip every entry.
         */
        override fun serialize(encoder: Encoder, value: SurfaceType) {
            encoder.encodeInt(value.key)
        }
    }
}
