/*
 * Holds one preference key and value and writes the value into a preferences editor according to
 * its runtime type.
 */
package com.evdetor.mobile.lib.model.experiences

import android.content.SharedPreferences

class ExperienceSetting(
    val key: String,
    val value: Any)
{
    fun inject(prefs: SharedPreferences.Editor) {
        // Values of any other type are silently skipped, and applying or committing the editor is
        // left to the caller.
        when(value) {
            is String -> prefs.putString(key, value)
            is Int -> prefs.putInt(key, value)
            is Boolean -> prefs.putBoolean(key, value)
            is Float -> prefs.putFloat(key, value)
        }
    }
}
