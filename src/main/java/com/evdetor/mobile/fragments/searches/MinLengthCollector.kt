/*
 * Forwards only strings of at least three characters to the wrapped collector and drops shorter
 * ones.
 */
package com.evdetor.mobile.fragments.searches

import kotlinx.coroutines.flow.FlowCollector

class MinLengthCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        if (value.length >= 3) downstream.emit(value)
    }
}
