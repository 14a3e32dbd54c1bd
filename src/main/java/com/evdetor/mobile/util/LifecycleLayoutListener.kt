/*
 * Runs the callback on every global layout of the view, but only while the owner is resumed. The
 * object registers itself with the owner's lifecycle when it is built. It adds the layout listener
 * on ON_RESUME and removes it on ON_PAUSE. dispose detaches both.
 */
package com.evdetor.mobile.util

import android.view.View
import android.view.ViewTreeObserver

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent

class LifecycleLayoutListener(private val lifecycleOwner: LifecycleOwner, private val view: View, private val callback: () -> Unit): LifecycleObserver {
    /**
     * One instance is kept so the same object can be removed later.
     */
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { callback() }

    init {
        lifecycleOwner.lifecycle.addObserver(this)
    }

    fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(this)
        unobserve()
    }

    @OnLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_RESUME)
    fun observe() {
        view.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    @OnLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_PAUSE)
    fun unobserve() {
        view.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
    }
}
