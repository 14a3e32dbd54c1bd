package listeners

import com.evdetor.mobile.lib.jobs.NavJob

/** Told of each navigation update the logger thread receives. */
interface NavListener {
    fun onNavUpdate(r: NavJob)
}
