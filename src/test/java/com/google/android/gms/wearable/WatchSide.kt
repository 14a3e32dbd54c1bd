package com.google.android.gms.wearable

import android.content.Context

/** The watch's side of the data layer stand-in: what a watch sends arrives as these events. */
object WatchSide {
    fun message(path: String, data: ByteArray) = MessageEvent(path, data)

    /** The watch syncs a ride (its track as an asset, whose bytes the data layer keeps); the phone's listener gets the change. */
    fun syncRide(context: Context, path: String, trip: ByteArray): DataEventBuffer {
        val request = PutDataMapRequest.create(path)
        request.dataMap.values["trip"] = trip
        val item = Wearable.getDataClient(context).putDataItem(request.asPutDataRequest()).result
        return DataEventBuffer(listOf(DataEvent(DataEvent.TYPE_CHANGED, item)))
    }
}
