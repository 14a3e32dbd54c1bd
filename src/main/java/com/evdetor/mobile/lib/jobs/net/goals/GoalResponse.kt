/*
 * Carries the goal of a goal API response; the goal may be null.
 */
package com.evdetor.mobile.lib.jobs.net.goals

import androidx.annotation.Keep
import com.evdetor.mobile.lib.model.goals.Goal

@Keep
class GoalResponse(val goal: Goal?)
