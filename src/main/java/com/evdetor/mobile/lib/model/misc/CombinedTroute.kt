/*
 * Pairs a Troute with a TrouteFull; both are set once in the constructor and are read-only
 * afterwards.
 */
package com.evdetor.mobile.lib.model.misc

import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteFull

class CombinedTroute {
    val troute: Troute
    val full: TrouteFull

    constructor(troute: Troute, full: TrouteFull) {
        this.troute = troute
        this.full = full
    }
}
