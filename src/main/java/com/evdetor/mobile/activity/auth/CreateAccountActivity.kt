/*
 * Auth host that shows the sign-up fragment.
 */
package com.evdetor.mobile.activity.auth

import app.login.SignUpFragment

class CreateAccountActivity : AuthHostActivity() {
    override fun createFragment() = SignUpFragment()
}
