/*
 * Passes on the response of a finished keyword search request unchanged.
 */
package com.evdetor.mobile.fragments.searches

import com.evdetor.mobile.lib.jobs.net.searches.KeywordSearchRequest

object KeywordResponseMapper {
    operator fun invoke(request: KeywordSearchRequest) = request.response
}
