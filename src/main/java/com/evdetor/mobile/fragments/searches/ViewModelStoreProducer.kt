/*
 * Supplies the ViewModelStore of whichever owner ownerProducer returns.
 */
package com.evdetor.mobile.fragments.searches

import androidx.lifecycle.ViewModelStoreOwner

/** @suppress internal delegate wrapper for Fragment-scoped ViewModel. */
class ViewModelStoreProducer(private val ownerProducer: () -> ViewModelStoreOwner) :
    () -> androidx.lifecycle.ViewModelStore {
    /**
     * Calls ownerProducer on every invoke rather than caching the owner.
     */
    override fun invoke(): androidx.lifecycle.ViewModelStore =
        ownerProducer().viewModelStore
}
