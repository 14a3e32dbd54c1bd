/*
 * Encodes a RoutingType as the decimal string of its ordinal and decodes it by indexing values().
 * Reordering or inserting enum constants therefore changes what stored strings mean.
 */
package com.evdetor.mobile.lib.model.planner

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

class RoutingTypeSerializer: KSerializer<RoutingType> {
    override fun deserialize(decoder: Decoder): RoutingType {
        // For example, "2" decodes to DRIVING; a non-numeric string or an out-of-range index
        // throws.
        return RoutingType.values()[(decoder.decodeString()).toInt()]
    }

    override val descriptor: SerialDescriptor
        get() = PrimitiveSerialDescriptor("RoutingTypeSerializer", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: RoutingType) {
        encoder.encodeString(value.ordinal.toString())
    }
}
