package com.evdetor.mobile

import com.evdetor.mobile.lib.model.tracks.SurfaceRules
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

internal object SurfaceRulesLauncher: () -> Unit {
    override fun invoke() {
        // GlobalScope ties this to no lifecycle. The Deferred is discarded, so a failure in
        // refresh is not rethrown here.
        GlobalScope.async(Dispatchers.Default) { SurfaceRules.refresh() }
    }
}
