/*
 * Shows a panel of four planner tools, and picking one pushes the matching context onto the
 * PlannerHost. The routing tool's icon follows the stored routing-type preference, which is
 * observed as toolsFlow. The panel is first built in onCreateView from the preference's current
 * value. Each later emission swaps the adapter's tool list and refreshes only the rows reported as
 * changed.
 */
package com.evdetor.mobile.maps.planner

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.main.RWAppHelper
import app.riders.ToolAdapter
import app.riders.ToolItem
import databinding.RoutingToolsBinding
import com.evdetor.mobile.activity.RoutePlanningActivity
import com.evdetor.mobile.lib.model.planner.RoutingType
import com.evdetor.mobile.lib.util.observe
import com.evdetor.mobile.maps.planner.contexts.PoiDragContext
import com.evdetor.mobile.maps.planner.contexts.ChangeRouteContext
import com.evdetor.mobile.maps.planner.contexts.PlannerHost
import com.evdetor.mobile.maps.planner.contexts.RouteColorContext
import com.evdetor.mobile.maps.planner.contexts.RoutingTypeContext
import com.evdetor.mobile.maps.planner.contexts.ToolPanelContext
import nl.snp.mobile.R

class RoutingToolsFragment: Fragment() {
    private val activityLazy = lazy<RoutePlanningActivity> { requireActivity() as RoutePlanningActivity }
    private var binding: RoutingToolsBinding? = null

    /**
     * Observed by key. The stored value may be missing or not an Int, which buildToolItems
     * handles.
     */
    private val toolsFlow = RWAppHelper.instance.getPrefs().observe("com.evdetor.mobile.settings.PLANNER_ROUTING_TYPE")

    /**
     * Treats the value as a RoutingType ordinal. A non-Int or out-of-range value, such as an
     * ordinal past the last entry, falls back to CYCLING. A type with no icon entry falls back to
     * the cycling drawable.
     */
    private fun buildToolItems(rtId: Any?): Pair<List<ToolItem>, List<Int>> {
        val rt = (rtId as? Int)?.let { RoutingType.values().getOrNull(it) } ?: RoutingType.CYCLING

        val ret = listOf(
                ToolItem(RoutingTypeContext.routingIcons[rt]?.second ?: R.drawable.ic_routing_cycling, R.string.routing),
                ToolItem(R.drawable.ic_add_location_black_24dp, R.string.add_poi),
                ToolItem(R.drawable.ic_change_route, R.string.change_route),
                ToolItem(R.drawable.ic_tool_line_color, R.string.route_color))

        // Only index 0 depends on the routing type, so it is the only row to refresh.
        return ret to listOf(0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return RoutingToolsBinding.inflate(inflater, container, false).let { bind ->
            getPlanningActivity().withHost { host ->
                ToolPanelContext.create(host, bind.vToolList, buildToolItems(toolsFlow.value).first) {
                    onToolSelected(host, it)
                }
            }
            binding = bind
            bind.root
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tied to viewLifecycleOwner, so it stops with the view. It returns quietly if the binding
        // is cleared or the adapter is not a ToolAdapter.
        toolsFlow.observe(viewLifecycleOwner) {
            val toolAdapter = binding?.vToolList?.adapter as? ToolAdapter ?: return@observe
            val (toolItems, toolsChangedIndexes) = buildToolItems(it)
            toolAdapter.tools = toolItems
            // Relies on the tools keeping the same positions between rebuilds.
            toolsChangedIndexes.forEach(toolAdapter::notifyItemChanged)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    private fun onToolSelected(host: PlannerHost, tool: ToolItem) {
        // The label resource serves as the tool's key. A label outside these four does nothing.
        when(tool.labelRes) {
            R.string.add_poi -> host.pushContext(PoiDragContext(host))
            R.string.change_route -> host.pushContext(ChangeRouteContext(host))
            R.string.route_color -> host.pushContext(RouteColorContext(host))
            R.string.routing -> host.pushContext(RoutingTypeContext(host))
        }
    }

    fun getPlanningActivity() = activityLazy.value
}
