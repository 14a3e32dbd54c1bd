/*
 * Wraps a string flow so its collectors receive only values of three or more characters, through
 * MinLengthCollector.
 */
package com.evdetor.mobile.fragments.searches

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SearchInputFlow(private val source: Flow<String>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) = source.collect(MinLengthCollector(collector))
}
