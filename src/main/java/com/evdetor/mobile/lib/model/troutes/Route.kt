/*
 * A Troute whose type is set to Route when it is constructed.
 */
package com.evdetor.mobile.lib.model.troutes

class Route : Troute() {

    init {
        type = Type.Route
    }
}
