/*
 * Merges the battery level, the mode and up to two radar packets into one job tagged defaultTag,
 * which is the tag RadarView registers for.
 */
package com.evdetor.mobile.model.microradar

import com.evdetor.mobile.core.async.jobs.RWAsyncJob

internal class RadarStatus(
    val battery: Int,
    private val _mode: Int,
    advPacket: RadarPacket?,
    ndPacket: RadarPacket?
) : RWAsyncJob() {

    companion object {
        const val defaultTag = "com.evdetor.mobile.output.RADAR_EVENT"
    }

    val connected = _mode == 0x02
    val header = advPacket?.header
    /**
     * The code from advPacket wins over the one from ndPacket, and a non-error packet contributes
     * -1.
     */
    val errorCode = advPacket?.errorCode ?: ndPacket?.errorCode ?: 0
    /**
     * True when disconnected, when battery is under 15 or when errorCode is above zero.
     */
    val alertEnabled = !( connected && battery >= 15 && errorCode <= 0 )

    val targets: MutableList<MicroRadarPacket> = ArrayList((advPacket?.targetCount ?: 0) + (ndPacket?.targetCount ?: 0))

    init {
        advPacket?.let { targets.addAll(it.targets) }
        ndPacket?.let { targets.addAll(it.targets) }

        tag = defaultTag
    }
}
