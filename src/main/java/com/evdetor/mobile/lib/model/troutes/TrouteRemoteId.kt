package com.evdetor.mobile.lib.model.troutes

import android.os.Parcelable
import com.evdetor.mobile.lib.model.ids.BaseId
import com.evdetor.mobile.lib.model.ids.IdMaker
import com.evdetor.mobile.lib.model.ids.IdTypeAdapter
import kotlinx.parcelize.Parcelize

// Support parcelization
@Parcelize
class TrouteRemoteId private constructor(override val value: String) : BaseId(), Parcelable {
    // IdMaker permits creation
    companion object : IdMaker<TrouteRemoteId>({ TrouteRemoteId(it) })

    // Support deserialization by Gson, etc
    class TypeAdapter : IdTypeAdapter<TrouteRemoteId, Companion>(Companion)
}
