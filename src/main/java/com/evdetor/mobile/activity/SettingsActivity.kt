package com.evdetor.mobile.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.ListPreference
import android.preference.PreferenceScreen
import android.view.MenuItem
import com.evdetor.mobile.dialog_fragment.FileMoveDialogFragment
import com.evdetor.mobile.lib.util.CacheDirs
import nl.snp.mobile.R

/**
 * The app's settings: one preference tree (R.xml.preferences) kept in the app's preferences file.
 * A caller may name one of its entries by key: a sub-screen (pref_midride, pref_livelog) then opens
 * on its own, and an entry that leads to another screen (pref_sensors) starts that screen. Choosing another storage
 * volume moves the cache and offline maps there (FileMoveDialogFragment).
 */
@Suppress("DEPRECATION")
class SettingsActivity : DelegatingPreferenceActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferenceManager.sharedPreferencesName = "com.evdetor.mobile"
        addPreferencesFromResource(R.xml.preferences)
        actionBarCompat?.setDisplayHomeAsUpEnabled(true)
        (findPreference("com.evdetor.mobile.settings.STORAGE_LOCATION") as ListPreference).apply {
            val roots = CacheDirs.externalCacheRoots(this@SettingsActivity).map { it.path }.toTypedArray()
            entries = roots
            entryValues = roots
            setOnPreferenceChangeListener { _, location ->
                // Choosing the current volume moves nothing (a move onto itself would empty the files).
                if (location != value) FileMoveDialogFragment.newInstance(CacheDirs.buildMoveList(this@SettingsActivity, location as String))
                    .show(fragmentManager, "FileMoveDialogFragment")
                true
            }
        }

        val key = intent.getStringExtra(EXTRA_SCREEN) ?: return
        when (val preference = findPreference(key)) {
            is PreferenceScreen -> {
                preferenceScreen = preference
                title = preference.title
            }
            null -> Unit
            else -> preference.intent?.let {
                startActivity(it)
                finish()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val EXTRA_SCREEN = "com.evdetor.mobile.activity.SettingsActivity.SCREEN"

        @JvmStatic
        fun start(context: Context, screen: String) {
            startWithParams(context, screen, null)
        }

        /**
         * The params go along as string extras of the settings intent.
         */
        @JvmStatic
        fun startWithParams(context: Context?, screen: String, params: Map<String, Any>?) {
            context ?: return
            val intent = Intent(context, SettingsActivity::class.java).putExtra(EXTRA_SCREEN, screen)
            params?.forEach { (name, value) -> intent.putExtra(name, value.toString()) }
            context.startActivity(intent)
        }
    }
}
