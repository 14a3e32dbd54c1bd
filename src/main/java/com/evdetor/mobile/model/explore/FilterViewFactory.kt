/*
 * Builds a filter's panel View from an inflater, a parent group and a lifecycle owner.
 */
package com.evdetor.mobile.model.explore

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner

interface FilterViewFactory {
    fun createView(
        inflater: LayoutInflater,
        parent: ViewGroup,
        lifecycleOwner: LifecycleOwner
    ): View
}
