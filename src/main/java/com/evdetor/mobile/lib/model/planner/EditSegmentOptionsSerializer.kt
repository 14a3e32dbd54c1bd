/*
 * Serializes EditSegment.Options as a plain string holding the enum constant's name, and reads it
 * back by that name.
 */
package com.evdetor.mobile.lib.model.planner

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal class EditSegmentOptionsSerializer: KSerializer<EditSegment.Options> {
    override fun serialize(encoder: Encoder, value: EditSegment.Options) = encoder.encodeString(value.name)
    /**
     * valueOf throws IllegalArgumentException when the string matches no constant name, so an
     * unknown value makes decoding fail.
     */
    override fun deserialize(decoder: Decoder): EditSegment.Options = EditSegment.Options.valueOf(decoder.decodeString())

    override val descriptor: SerialDescriptor
        get() = PrimitiveSerialDescriptor("EditSegmentOptionsSerializer", PrimitiveKind.STRING)
}
