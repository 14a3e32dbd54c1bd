/*
 * Decodes the first three bytes of a radar packet into mode, channel, distance and speed; a
 * shorter array throws on indexing.
 */
package com.evdetor.mobile.model.microradar

class MicroRadarPacket(data: ByteArray) {
    @Retention(AnnotationRetention.SOURCE)
    annotation class RadarLevel {
        companion object {
            private var LOW: Int = 2
            val high: Int
                get() { return HIGH }
            private var HIGH: Int = 3
        }
    }


    private val mode: Int
    val distance: Int
    private val speed: Float
    val channel: Int

    init {
        mode = data[0].toInt() and 0x3f
        // The top two bits of byte 0 give the channel: 0xC5 yields channel 3 and mode 5.
        channel = (data[0].toUByte().toInt() and 0xc0) shr 6 and 3
        distance = data[1].toUByte().toInt()
        speed = data[2].toUByte().toInt() * 0.25f
    }
}
