/*
 * Shows the four routing types as selectable tools in a planner panel, with the chosen one marked.
 * Picking a tool stores its type's ordinal as an integer preference. When that preference key
 * changes, every tool is re-marked against the editor's current routing type.
 */
package com.evdetor.mobile.maps.planner.contexts

import android.content.SharedPreferences
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.evdetor.mobile.lib.model.planner.RoutingType
import nl.snp.mobile.R
import app.riders.ToolItem
import app.resources2.AppUtils

class RoutingTypeContext(host: PlannerHost) : ToolPanelContext(host) {
    companion object {
        /**
         * Pairs each routing type with its label string and icon drawable; a type missing from
         * this map would be silently dropped from the tool list.
         */
        val routingIcons = mapOf(
                RoutingType.WALKING to Pair(R.string.routing_type_walking, R.drawable.ic_routing_walking),
                RoutingType.CYCLING to Pair(R.string.routing_type_cycling, R.drawable.ic_routing_cycling),
                RoutingType.DRIVING to Pair(R.string.routing_type_driving, R.drawable.ic_routing_driving),
                RoutingType.LINES to Pair(R.string.routing_type_lines, R.drawable.ic_routing_lines)
        )
    }

    class RoutingTypeTool(val routingType: RoutingType, @StringRes descriptionRId: Int, @DrawableRes iconRId: Int) : ToolItem(iconRId, descriptionRId)

    override val title = host.context.getString(R.string.routing)
    /**
     * Tool order comes from this list, not from the map, so the panel shows walking, cycling,
     * driving, lines.
     */
    override val tools: List<ToolItem> = listOf(RoutingType.WALKING, RoutingType.CYCLING, RoutingType.DRIVING, RoutingType.LINES).mapNotNull { rt -> routingIcons[rt]?.let { b -> RoutingTypeTool(rt, b.first, b.second) } }

    override fun refreshToolStates() {
        val currentRouting = host.editor.routingType
        // The cast holds because every tool is built as a RoutingTypeTool above; exactly one tool
        // ends up selected when the editor's type is one of the four.
        tools.forEach { tool -> tool.selected = (tool as RoutingTypeTool).routingType == currentRouting }
        adapter?.notifyDataSetChanged()
    }

    override fun onToolSelected(tool: ToolItem) {
        val routingTool = tool as RoutingTypeTool
        // The ordinal is stored, so reordering RoutingType's entries would change what saved
        // values mean.
        AppUtils.writeIntPref(host.context, "com.evdetor.mobile.settings.PLANNER_ROUTING_TYPE", routingTool.routingType.ordinal)
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        // Must stay identical to the key written in onToolSelected, or selections never refresh
        // the panel.
        if (key == "com.evdetor.mobile.settings.PLANNER_ROUTING_TYPE") {
            refreshToolStates()
        }

    }
}
