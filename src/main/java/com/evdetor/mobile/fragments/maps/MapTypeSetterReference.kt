/*
 * Forwards each map type it receives to setMapType on the bound RWMap.
 */
package com.evdetor.mobile.fragments.maps

class MapTypeSetterReference(private val receiver: RWMap): (RWMap.MapType) -> Unit {
    override fun invoke(it: RWMap.MapType) {
        receiver.setMapType(it)
    }
}
