package com.evdetor.mobile.lib.jobs

import com.evdetor.mobile.core.async.jobs.RWAsyncJob

/**
 * Keyed by device id; each DeviceInfo also carries its own deviceId.
 */
class BTLEStatusEvent(val deviceStatuses: Map<Long, DeviceInfo>) : RWAsyncJob() {
  enum class DeviceStatus {
    STATUS_SEARCHING,
    STATUS_CONNECTING,
    STATUS_CONNECTED,
    STATUS_DISABLED
  }

  class DeviceInfo(val deviceId: Long, val status: DeviceStatus, val name: String)
}
