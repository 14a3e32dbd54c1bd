/*
 * Tool panel with four route-change tools. Selecting one pushes either a start or end point
 * context, or a reverse-route context for reversing or for out-and-back. An empty route shows a
 * toast instead, and nothing is pushed unless this panel is still the host's current context.
 */
package com.evdetor.mobile.maps.planner.contexts

import app.riders.ToolItem
import nl.snp.mobile.R

class ChangeRouteContext(host: PlannerHost) : ToolPanelContext(host) {
    override val title = host.context.getString(R.string.change_route)
    override val tools = listOf(
        ToolItem(R.drawable.ic_play_arrow_black_24dp, R.string.change_start),
        ToolItem(R.drawable.ic_stop_black_28dp, R.string.change_end),
        ToolItem(R.drawable.ic_reverse, R.string.reverse_route),
        ToolItem(R.drawable.ic_change_route, R.string.out_and_back),
    )

    /**
     * Drops the selection if another context has already become current, so a late tap cannot
     * stack a second context on top.
     */
    private fun pushIfAllowed(c: PlannerContext) {
        if (host.isCurrent(this)) host.pushContext(c)
    }

    override fun onToolSelected(tool: ToolItem) {
        if (host.editor.segments.isEmpty()) {
            host.showToastRes(R.string.empty_route)
            return
        }

        // Tools are matched by label resource and there is no else branch, so a tool added to the
        // list without a branch here does nothing.
        when (tool.labelRes) {
            R.string.change_start -> pushIfAllowed(SegmentPointContext(host, isStart = true))
            R.string.change_end -> pushIfAllowed(SegmentPointContext(host, isStart = false))
            R.string.reverse_route -> pushIfAllowed(ReverseRouteContext(host, reverse = true))
            R.string.out_and_back -> pushIfAllowed(ReverseRouteContext(host, reverse = false))
        }
    }
}
