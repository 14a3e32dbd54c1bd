package prefs

import android.content.SharedPreferences
import app.resources2.AppUtils
import com.evdetor.mobile.RWApp

/** The app's shared preferences, the same store AppUtils reads and writes. */
fun getSharedPreferences(): SharedPreferences = AppUtils.getSharedPrefs(RWApp.getApp())
