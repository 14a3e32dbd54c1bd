/*
 * Gets the input method manager from the application, or null if the service has another type.
 */
package com.evdetor.mobile.lib.util

import android.content.Context
import android.view.inputmethod.InputMethodManager
import app.main.RWAppHelper

object InputMethods {
    fun getInputMethodManager(): InputMethodManager? =
        RWAppHelper.instance.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
}
