package com.evdetor.mobile.lib.model.troutes

/**
 * The ambassador a route is published by ("ambassador" records in a response's extras).
 */
class Ambassador(val id: String?, val name: String?)
