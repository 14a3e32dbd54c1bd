package app.ui

import android.content.Context
import android.content.SharedPreferences
import app.metrics.data.FormattedData
import app.resources2.AppUtils
import app.storage.FormatPreference
import com.evdetor.mobile.core.Constants
import com.evdetor.mobile.lib.jobs.RideStatsCalculator

/**
 * Formats the display slots (the SpinnerType preferences) from each stats update and hands every
 * slot's value to the callback together with its slot index.
 */
class FieldSender(private val callback: Callback) : SharedPreferences.OnSharedPreferenceChangeListener {
    interface Callback {
        fun sendField(bits: FormattedData, index: Int)
    }

    private var fields: List<FormatPreference> = emptyList()

    fun start(context: Context) {
        loadFields()
        AppUtils.getSharedPrefs(context).registerOnSharedPreferenceChangeListener(this)
    }

    fun stop(context: Context) {
        AppUtils.getSharedPrefs(context).unregisterOnSharedPreferenceChangeListener(this)
        fields = emptyList()
    }

    fun update(r: RideStatsCalculator) {
        fields.forEachIndexed { index, field -> callback.sendField(field.formatFor(r), index) }
    }

    // A slot's choice is read when its FormatPreference is made, so a changed slot reloads them all.
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        if (key != null && key.startsWith("SpinnerType") && fields.isNotEmpty()) loadFields()
    }

    private fun loadFields() {
        fields = Constants.dataFormatters.indices.map { FormatPreference(it) }
    }
}
