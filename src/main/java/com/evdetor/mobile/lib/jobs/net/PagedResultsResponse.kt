/*
 * Deserialization model for a paged reply, holding a results count and a results list, which
 * default to 0 and empty.
 */
package com.evdetor.mobile.lib.jobs.net

import androidx.annotation.Keep

@Keep
class PagedResultsResponse<T>(var resultsCount: Int = 0, var results: List<T> = listOf())
