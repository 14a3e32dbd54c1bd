package com.evdetor.mobile.lib.util

import app.resources2.AppUtils

/**
 * A value class representing a color in ARGB format.
 *
 * @property argb The color value as an integer.
 */
@JvmInline
value class ArgbColor private constructor(val argb: Int) {
    companion object {

        fun fromInt(argb: Int): ArgbColor = ArgbColor(argb)

        /**
         * Channels are expected in 0..1 and are scaled by 255 and truncated, so 0.5f becomes 127
         * (0x7F). Values are not clamped, and the mask keeps only the low 8 bits.
         */
        fun fromFloats(alpha: Float, red: Float, green: Float, blue: Float): ArgbColor {
            val factor = 255f
            return fromInt(
                ((alpha * factor).toInt() and 0xFF shl 24) or
                        ((red * factor).toInt() and 0xFF shl 16) or
                        ((green * factor).toInt() and 0xFF shl 8) or
                        ((blue * factor).toInt() and 0xFF)
            )
        }

        /**
         * Creates an [ArgbColor] instance from a color ID.
         *
         * @param colorId The id of the color.
         *
         * @return An [ArgbColor] instance representing the color.
         */

        fun fromColorInt(colorId: Int): ArgbColor = ArgbColor(AppUtils.getColor(colorId))

        /** Blends a translucent [argb] over white into an opaque color, so overlapping lines don't darken. */
        fun alphaBlend(argb: Int): ArgbColor {
            val a = (argb ushr 24) / 255f
            fun ch(shift: Int) = ((((argb shr shift) and 0xFF) * a) + 255 * (1 - a)).toInt() and 0xFF
            return fromInt((0xFF shl 24) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0))
        }
    }
}
