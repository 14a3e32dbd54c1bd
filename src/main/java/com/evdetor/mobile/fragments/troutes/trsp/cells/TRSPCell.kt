/*
 * Holds a value loaded from TrouteData together with the views built from it, so that a list of
 * cells can be refreshed into one container. update runs on a worker thread and drops the cached
 * views only when the newly loaded value differs from the old one. getViews then rebuilds the
 * views on the main thread, or returns the cached ones when they are still valid.
 */
package com.evdetor.mobile.fragments.troutes.trsp.cells

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import app.storage.TrouteData
import com.evdetor.mobile.activity.TrouteShowViewModel

abstract class TRSPCell<T>() {
    private var value: T? = null
    private var views: List<View>? = null

    companion object {
        /**
         * Clears the container, then reloads each cell in list order and appends its views, so the
         * order in the container follows the order of the list.
         */
        fun List<TRSPCell<*>>.updateAll(data: TrouteData, inflater: LayoutInflater, container: ViewGroup, model: TrouteShowViewModel) {
            container.removeAllViews()
            forEach { cell ->
                cell.update(data)
                cell.getViews(inflater, container, model).forEach {
                    container.addView(it)
                }
            }
        }
    }

    // forceRecreate rebuilds the views even when cached ones exist
    fun getViews(inflater: LayoutInflater, parent: ViewGroup, viewModel: TrouteShowViewModel, forceRecreate: Boolean = false): List<View> {
        val attachedViews = views

        if (attachedViews != null && !forceRecreate) {
            return attachedViews
        }

        // A null value gives an empty list, and that empty list is cached like any other result.
        val newViews = value?.let {
            createViews(it, inflater, parent, viewModel)
        } ?: listOf()

        views = newViews
        return newViews
    }

    @WorkerThread
    fun update(data: TrouteData) {
        val newValue = load(data)
        // The comparison uses equals, so a reloaded value that is equal to the old one keeps the
        // existing views.
        if (newValue == value) {
            return
        }

        value = newValue
        views = null
    }

    @WorkerThread
    protected abstract fun load(data: TrouteData): T?

    @MainThread
    protected abstract fun createViews(value: T, inflater: LayoutInflater, parent: ViewGroup, viewModel: TrouteShowViewModel): List<View>
}
