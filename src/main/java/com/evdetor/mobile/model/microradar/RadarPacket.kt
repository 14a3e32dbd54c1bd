/*
 * Parses one radar packet from raw bytes. The first byte becomes a Header, and its error flag
 * decides how the rest is read. With the flag set, the second byte is the error code and there are
 * no targets. Otherwise each following three bytes become one MicroRadarPacket. Properties
 * initialise top to bottom, so header must stay above the properties that read it.
 */
package com.evdetor.mobile.model.microradar

import java.util.UUID

class RadarPacket(data: ByteArray) {

    annotation class ErrorCode {
        companion object {
            private val none = -1
            private val unknown = 0x00ff

            val saturated   = 0x0001
            val processing  = 0x0002
            val temperature = 0x0003
            val hardware    = 0x0004
        }
    }

    /**
     * Bit 0 is the error flag, bit 1 the detail flag, and the high nibble is code; for example
     * 0x31 gives error true, detail false and code 3.
     */
    class Header(b1: UByte) {
        private val errorFlag: Boolean
        private val detailFlag: Boolean
        val code: Int

        init {
            val i = b1.toInt()
            errorFlag = i.and(0x01) == 0x01
            detailFlag = i.and(0x02) == 0x02
            code = (i.and(0xf0)).shr(4)
        }

        val isError get() = errorFlag
        val hasDetail get() = detailFlag
    }

    companion object {
        val serviceUuid: UUID = UUID.fromString("6a4e3200-667b-11e3-949a-0800200c9a66")
        val characteristicUuid: UUID = UUID.fromString("6a4e3203-667b-11e3-949a-0800200c9a66")
        val batteryServiceUuid: UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
        val batteryLevelUuid: UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")
    }

    val header: Header = Header(data[0].toUByte())

    /**
     * A non-error packet gets -1; an error packet shorter than two bytes throws on data[1].
     */
    val errorCode: Int = when {
        !this.header.isError -> -1
        else -> data[1].toUByte().toInt().and(0xff)
    }

    private val errorName: String = when (errorCode) {
        ErrorCode.saturated    -> "RADAR_SATURATED"
        ErrorCode.processing   -> "PROCESSING_ERROR"
        ErrorCode.temperature  -> "TEMPERATURE_ERROR"
        ErrorCode.hardware     -> "HARDWARE_FAULT"
        0xff    -> "UNKNOWN"
        else    -> "UNDEFINED"
    }

    /**
     * Integer division drops leftover bytes, for example 8 bytes gives (8 - 1) / 3 = 2.
     */
    val targetCount: Int = if (!header.isError) { (data.size - 1) / 3 } else { 0 }

    @ExperimentalUnsignedTypes
    val targets: List<MicroRadarPacket> = when {
        header.isError -> listOf()
        else -> data.drop(1).chunked(3).map { MicroRadarPacket(it.toByteArray()) }
    }
}
