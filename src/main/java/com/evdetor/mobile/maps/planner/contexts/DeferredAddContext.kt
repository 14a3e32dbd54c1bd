/*
 * Runs a context's work just after it is added. attemptAdd either runs as a Handler-posted message
 * or is left to subclasses while a progress indicator shows. Removing itself successfully then
 * pushes the optional parent context.
 */
package com.evdetor.mobile.maps.planner.contexts

import android.os.Handler

abstract class DeferredAddContext(host: PlannerHost) : PlannerContext(host) {
    private val handler = Handler()
    private var parentContext: PlannerContext? = null

    override fun didAdd() {
        super.didAdd()

        if (shouldPostAdd()) {
            handler.post(this::attemptAdd)
        } else {
            host.showProgress()
        }
    }

    override fun willRemove() {
        host.hideProgress()
        super.willRemove()
    }

    protected open fun attemptAdd() {
        // The parent context is pushed only when removeContext reports success.
        if (host.removeContext(this)) {
            parentContext?.let { host.pushContext(it) }
        }
    }

    override fun onDragStart(value: Boolean) = false
    override fun onDragEnd(value: Boolean) = false

    protected abstract fun shouldPostAdd(): Boolean

    protected fun setParentContext(parentContext: PlannerContext?) {
        this.parentContext = parentContext
    }
}
