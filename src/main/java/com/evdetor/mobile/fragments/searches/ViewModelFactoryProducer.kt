/*
 * Supplies the ViewModelProvider.Factory for a lazily produced ViewModelStoreOwner, preferring
 * that owner's own default factory.
 */
package com.evdetor.mobile.fragments.searches

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

/** @suppress internal delegate wrapper for ViewModel factory selection. */
class ViewModelFactoryProducer(
    private val ownerProducer: () -> ViewModelStoreOwner,
    private val fragment: Fragment,
) : () -> ViewModelProvider.Factory {
    /**
     * Calls ownerProducer on each invoke and falls back to the fragment's default factory when the
     * owner does not implement HasDefaultViewModelProviderFactory.
     */
    override fun invoke(): ViewModelProvider.Factory =
        (ownerProducer() as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory
            ?: fragment.defaultViewModelProviderFactory
}
