/*
 * Logs how each incoming CameraInfo differs from the previous one, then stores it as the new
 * previous value.
 */
package com.evdetor.mobile.fragments.maps

import app.maps.prefs.CameraInfo
import app.ui2.diff
import kotlin.jvm.internal.Ref
import logging.Logger2

class CameraInfoLogger(private val previous: Ref.ObjectRef<CameraInfo?>): (CameraInfo?) -> Unit {
    override fun invoke(it: CameraInfo?) {
        // Nothing is logged for a null value or a null diff.
        it?.diff(previous.element)?.let {
            Logger2.log("CI: $it")
        }
        previous.element = it
    }
}
