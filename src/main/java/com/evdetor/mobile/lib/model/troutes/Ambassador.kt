package com.evdetor.mobile.lib.model.troutes

/**
 * The ambassador who presents a route; the name is shown in place of the route owner's.
 */
class Ambassador(val name: String?)
