/*
 * Holds a list of goal participants alongside a separate result count.
 */
package com.evdetor.mobile.lib.model.goals

class GoalParticipantsResponse(
    val results_count: Long,
    var results: List<GoalParticipant>
)
