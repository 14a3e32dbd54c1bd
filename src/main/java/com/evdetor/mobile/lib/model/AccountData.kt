package com.evdetor.mobile.lib.model

/**
 * @param user object containing current user data
 * @param labs mapping of lab feature flags for current user
 * @param additionalDrawerItems list of custom menu items
 * @param dialog contains dialog data from server
 * @param fieldErrors field validation errors from server
 */
class AccountData(
    var user: CurrentUserData? = null,
    var labs: Map<String, Boolean>? = null,
    var additionalDrawerItems: List<BasicDrawerItem>? = null,
    var dialog: ServerDialog? = null,
    var fieldErrors: Map<String, List<String>>? = null,
)
