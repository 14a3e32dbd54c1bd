/*
 * Auth host that shows the login fragment.
 */
package com.evdetor.mobile.activity.auth

import app.login.LoginFragment

class LoginActivity: AuthHostActivity() {
    override fun createFragment() = LoginFragment()
}
