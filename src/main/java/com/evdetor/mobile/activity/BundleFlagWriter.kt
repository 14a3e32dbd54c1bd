/*
 * Sets ExtraKeys.EXTRA_FLAG to true in each Bundle it is given.
 */
package com.evdetor.mobile.activity

import android.os.Bundle
import app.track.ExtraKeys

object BundleFlagWriter : (Bundle) -> Unit {
    override fun invoke(b: Bundle) {
        b.putBoolean(ExtraKeys.EXTRA_FLAG, true)
    }
}
