/*
 * Wraps a goal participant id string in a parcelable typed value; the private constructor forces
 * creation through the companion, which the nested type adapter also uses.
 */
package com.evdetor.mobile.lib.model.goals

import android.os.Parcelable
import com.evdetor.mobile.lib.model.ids.BaseId
import com.evdetor.mobile.lib.model.ids.IdMaker
import com.evdetor.mobile.lib.model.ids.IdTypeAdapter
import kotlinx.parcelize.Parcelize

@Parcelize
class GoalParticipantRemoteId private constructor(
    override val value: String
) : BaseId(), Parcelable
{
    class TypeAdapter : IdTypeAdapter<GoalParticipantRemoteId, GoalParticipantRemoteId.Companion>(GoalParticipantRemoteId.Companion)

    companion object : IdMaker<GoalParticipantRemoteId>({ GoalParticipantRemoteId(it) })
}
