package com.evdetor.mobile.lib.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch

/**
 * Receives every element of the channel in the scope until the scope ends or the returned job is
 * cancelled.
 */
fun <T> ReceiveChannel<T>.collectIn(scope: CoroutineScope, block: suspend (T) -> Unit): Job = scope.launch {
    for (element in this@collectIn) block(element)
}
