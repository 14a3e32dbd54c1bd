/*
 * V3Response carrying the uploaded route, which may be null.
 */
package com.evdetor.mobile.lib.model.planner

import com.evdetor.mobile.lib.model.api.V3Response
import com.evdetor.mobile.lib.model.troutes.Troute

class RouteUploadResponse(var route: Troute?): V3Response()
