/*
 * Adds the signed-in user's data to the standard V3 response fields.
 */
package com.evdetor.mobile.lib.model.api

import com.evdetor.mobile.lib.model.CurrentUserData

class GoogleSignInResponse : V3Response() {
    var user: CurrentUserData? = null
}
