/*
 * One sync page: changed records, deleted ids, routes, a more flag and a size.
 */
package com.evdetor.mobile.lib.model.troutes

class RoutesSyncResponse(val created_updated: List<RelatedRoute>, val deleted: List<Int>,
        val routes: List<Troute>, val more: Boolean, val size: Int)
