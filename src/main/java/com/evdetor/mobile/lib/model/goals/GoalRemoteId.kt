/*
 * Wraps a goal id string in a parcelable typed value; the private constructor forces creation
 * through the companion, which the nested type adapter also uses.
 */
package com.evdetor.mobile.lib.model.goals

import android.os.Parcelable
import com.evdetor.mobile.lib.model.ids.BaseId
import com.evdetor.mobile.lib.model.ids.IdMaker
import com.evdetor.mobile.lib.model.ids.IdTypeAdapter
import kotlinx.parcelize.Parcelize

@Parcelize
class GoalRemoteId private constructor(
    override val value: String
) : BaseId(), Parcelable
{
    class TypeAdapter : IdTypeAdapter<GoalRemoteId, GoalRemoteId.Companion>(GoalRemoteId.Companion)

    companion object : IdMaker<GoalRemoteId>({ GoalRemoteId(it) })
}
