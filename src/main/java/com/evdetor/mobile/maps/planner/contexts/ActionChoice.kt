/*
 * Bundles one option the planner can offer: a type, the planner context to push if it is chosen,
 * and an optional marker, target object and route distance. Both titles are resolved to strings
 * once, when the choice is built.
 */
package com.evdetor.mobile.maps.planner.contexts

import androidx.annotation.StringRes
import app.main.RWAppHelper
import nl.snp.mobile.R

class ActionChoice(
    val type: Type,
    val context: PlannerContext,
    title: String? = null,
    val markerRes: Int? = null,
    val target: Any? = null,
    val distance: Double? = null,
) {
    enum class Type(@StringRes val titleRes: Int, @StringRes pluralRes: Int? = null) {
        JOIN(R.string.planner_alter_start_verb),
        DEPART(R.string.planner_alter_end_verb),
        ROUTE_HERE(R.string.planner_choice_route_here),
        START_HERE(R.string.planner_choice_start_here),
        DELETE(R.string.planner_choice_delete),
        EDIT_POI(R.string.planner_choice_edit_poi, R.string.planner_choice_edit_pois),
        ADD_POI(R.string.planner_choice_add_poi),
        CHANGE_COLOR(R.string.planner_choice_change_color),
        MOVE(R.string.planner_choice_move),
        MORE(R.string.planner_choice_more);

        /**
         * Falls back to the singular title when a type has no plural, so only EDIT_POI has a
         * different plural string.
         */
        @get:StringRes
        val titlePluralRes = pluralRes ?: titleRes
    }
    /**
     * A caller-supplied title, such as a POI name, wins; otherwise the type's string is used.
     */
    val title = title ?: RWAppHelper.instance.getString(type.titleRes)
    val pluralTitle = RWAppHelper.instance.getString(type.titlePluralRes)
}
