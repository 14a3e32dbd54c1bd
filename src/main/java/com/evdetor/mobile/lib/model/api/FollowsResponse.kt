/*
 * Standard V3 response whose results list holds follow records.
 */
package com.evdetor.mobile.lib.model.api

import com.evdetor.mobile.lib.model.FollowData

class FollowsResponse : V3ResultsResponse<FollowData>()
