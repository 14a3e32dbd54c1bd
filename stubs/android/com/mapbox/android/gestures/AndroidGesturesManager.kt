// Stands in for the Mapbox gestures library (com.mapbox.android.gestures) used by the Mapbox Maps SDK.
package com.mapbox.android.gestures

/** Recognises a drag once the finger has moved more than moveThreshold pixels. */
class MoveGestureDetector {
    var moveThreshold: Float = 0f
}

class AndroidGesturesManager {
    val moveGestureDetector = MoveGestureDetector()
}
