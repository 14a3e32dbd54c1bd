/*
 * This is the contract for reversible route edits, where undo reverses what apply did.
 */
package com.evdetor.mobile.maps.planner.mutations

import com.evdetor.mobile.maps.planner.models.RouteEditor

interface EditMutation {
    fun apply(editor: RouteEditor)
    fun undo(editor: RouteEditor)
}
