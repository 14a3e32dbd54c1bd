/*
 * Callbacks for a logger thread, location updates and logging-state changes.
 */
package com.evdetor.mobile.service

import android.location.Location

interface LocationLoggerListener {
    fun onLoggerThread(thread: LocationLoggerThread)
    fun onLocation(location: Location)
    fun onLoggingChanged(isLogging: Boolean)
}
