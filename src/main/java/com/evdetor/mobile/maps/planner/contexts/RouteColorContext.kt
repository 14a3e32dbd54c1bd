/*
 * Picks the planner's route line color. A chosen color is written to a shared preference and
 * confirmed with a toast, and a change to that preference key refreshes the picker's tool states.
 */
package com.evdetor.mobile.maps.planner.contexts

import android.content.SharedPreferences
import app.resources2.AppUtils
import app.riders.ToolItem
import nl.snp.mobile.R

class RouteColorContext(host: PlannerHost) : ColorPickerContext(host) {
    override val title: String = host.context.getText(R.string.route_color).toString()

    override val selectedColor: Int
        get() = host.editor.newLineColor

    override fun onToolSelected(tool: ToolItem) {
        // The cast assumes every offered tool is a ColorOption, and any other type throws
        // ClassCastException.
        val color = (tool as ColorPickerContext.ColorOption).color
        AppUtils.writeIntPref(
            host.context,
            "com.evdetor.mobile.settings.PLANNER_LINE_COLOR",
            color
        )

        host.showToastRes(R.string.planner_toast_new_color)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Only this key triggers a refresh, and other preference changes are ignored.
        if (key == "com.evdetor.mobile.settings.PLANNER_LINE_COLOR") refreshToolStates()
    }
}
