/*
 * Base response with no meta or permissions, adding nothing to the shared errors and extras.
 */
package com.evdetor.mobile.lib.model.api

open class V3MultiResponse : V3BaseResponse()
