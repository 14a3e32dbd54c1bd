/*
 * Lets the user choose which track metric a chart shows and whether its horizontal axis is
 * distance or time, editing a MetricsOptions object in place. The options come from saved state
 * first, then from the arguments, then from defaults. The view is bound from them: each available
 * type's radio button is shown, the current type is checked, and the domain group appears only
 * when the options have time. Later radio changes write straight into the options, while the OK
 * and Cancel clicks go to the base class.
 */
package com.evdetor.mobile.dialog_fragment

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import app.track.ExtraKeys
import com.evdetor.mobile.lib.model.tracks.Track
import com.evdetor.mobile.maps.planner.elevation.DatasetInterpolator
import nl.snp.mobile.R

class MetricsDialogFragment : NotifyingDialogFragment(), RadioGroup.OnCheckedChangeListener {
    lateinit var options: MetricsOptions
        private set

    private fun bindOptionsToView(v: View) {
        for (dataType in options.available) {
            // Types missing from the map fall back to the elevation button id.
            val rv = v.findViewById<View>(dataTypeToViewId[dataType] ?: R.id.show_ele)
            rv.visibility = View.VISIBLE
        }

        v.findViewById<RadioButton>(dataTypeToViewId[options.type] ?: R.id.show_ele).isChecked = true

        val rg = v.findViewById<RadioGroup>(R.id.domain_group)
        if (options.hasTime) {
            val toCheck = when (options.domain) {
                DatasetInterpolator.DomainAxis.TIME -> R.id.show_time
                else -> R.id.show_distance
            }
            v.findViewById<RadioButton>(toCheck).isChecked = true
            // Listeners are attached only after the initial checks, so binding the view doesn't
            // write back into the options.
            rg.setOnCheckedChangeListener(this)
        } else {
            rg.visibility = View.GONE
        }

        v.findViewById<RadioGroup>(R.id.range_group).setOnCheckedChangeListener(this)
    }

    override fun onSaveInstanceState(bundle: Bundle) {
        super.onSaveInstanceState(bundle)
        bundle.putParcelable("options", options)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        options = savedInstanceState?.getParcelable("options") ?:
            arguments?.getParcelable(ExtraKeys.EXTRA_METRICS_OPTIONS) ?:
            MetricsOptions()

        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(R.string.metrics)

        // Without an activity, the dialog is built with a title and buttons but no body.
        val inflater = activity?.layoutInflater
        val v = inflater?.inflate(R.layout.dialog_choose_metrics, null, false)
        if (v != null) {
            bindOptionsToView(v)
            builder.setView(v)
        }

        builder.setNegativeButton(android.R.string.cancel, this)
        builder.setPositiveButton(android.R.string.ok, this)
        return builder.create()
    }

    override fun onCheckedChanged(group: RadioGroup?, checked: Int) {
        when (group?.id) {
            R.id.range_group -> {
                // Unmapped ids, including the elevation button, map to ELEVATION.
                options.type = viewIdToDataType[checked] ?: Track.DataType.ELEVATION
            }
            R.id.domain_group -> {
                options.domain = when(checked) {
                    // Any other id selects TIME, including -1 when the group is cleared.
                    R.id.show_distance -> DatasetInterpolator.DomainAxis.DISTANCE
                    else -> DatasetInterpolator.DomainAxis.TIME
                }
            }
        }
    }

    companion object {
        private val dataTypeToViewId = mapOf(
            Track.DataType.HR to R.id.show_hr,
            Track.DataType.CAD to R.id.show_cad,
            Track.DataType.WATTS to R.id.show_watts,

            Track.DataType.SPEED to R.id.show_speed,

            Track.DataType.GRADE to R.id.show_grade,
            Track.DataType.TEMP to R.id.show_temp
        )
        /**
         * Inverse of dataTypeToViewId, which is lossless only while each view id appears once.
         */
        private val viewIdToDataType = dataTypeToViewId.entries.associate{(k, v)-> v to k}
    }
}
