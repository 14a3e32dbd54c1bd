/*
 * Keeps a list screen's items across view and configuration recreation.
 */
package com.evdetor.mobile.fragments

import androidx.lifecycle.ViewModel

class ThingListViewModel<ThingType>: ViewModel() {
    val items = mutableListOf<ThingType>()
}
