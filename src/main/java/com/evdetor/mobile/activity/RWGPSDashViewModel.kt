/*
 * Sends a refresh signal whenever the account changes which explore-filter labs are enabled.
 * LabStatesFlow turns each account value into one boolean per lab. distinctUntilChanged passes a
 * list on only when it differs from the previous one. The collection runs in viewModelScope, so it
 * ends when the view model is cleared. badgeCount and active are only held here.
 */
package com.evdetor.mobile.activity

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.model.explore.ExploreFilter
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class RWGPSDashViewModel: ViewModel() {
    /**
     * CONFLATED keeps just the latest unread signal, so several lab changes before a receiver
     * reads collapse into one refresh, and trySend never suspends.
     */
    val refreshChannel = Channel<Unit>(Channel.CONFLATED)
    val badgeCount = MutableStateFlow<Int?>(null)

    var active = true

    // Maps every account update to the enabled state of each of the given labs
    private class LabStatesFlow(
        private val observable: Flow<Account>,
        private val labs: List<Account.Labs>
    ) : Flow<List<Boolean>> {
        class LabStatesCollector(
            private val collector: FlowCollector<List<Boolean>>,
            private val labs: List<Account.Labs>,
        ) : FlowCollector<Account> {
            override suspend fun emit(value: Account) {
                collector.emit(labs.map { value.labEnabled(it) })
            }
        }

        override suspend fun collect(collector: FlowCollector<List<Boolean>>) {
            observable.collect(LabStatesCollector(collector, labs))
        }
    }

    init {
        // mapNotNull skips filters that require no labs; the order of this list fixes the position
        // of each lab's boolean.
        val labs = ExploreFilter.filters.mapNotNull { it.requiredLabs }.toList()
        // The first list collected always passes distinctUntilChanged, so it triggers a refresh
        // too.
        LabStatesFlow(Account.observable, labs).distinctUntilChanged().onEach { refreshChannel.trySend(Unit) }.launchIn(viewModelScope)
    }
}
