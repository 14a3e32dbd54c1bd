/*
 * Loads and saves a UserSummary as JSON in the route metadata for a local id. loadSummary falls
 * back to the account's summary, then to a new UserSummary, when the id does not parse, no value
 * is stored or the JSON yields null. storeSummary does nothing when the id does not parse or the
 * metadata has no summary field.
 */
package com.evdetor.mobile.lib.nav

import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.api.RWGson
import com.evdetor.mobile.lib.model.tracks.UserSummary
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId
import com.evdetor.mobile.lib.model.troutes.TrouteMetadata

class UserSummaryStore : GradeTimeEstimator.SummaryStore {
    override fun loadSummary(id: String): UserSummary {
        TrouteLocalId.make(id)?.let{
            TrouteMetadata(it).userSummary?.value?.let {
                RWGson.gson.fromJson(it, UserSummary::class.java)?.let{
                    return it
                }
            }
        }

        return Account.get().userSummary ?: UserSummary()
    }

    override fun storeSummary(id: String, summary: UserSummary) {
        TrouteLocalId.make(id)?.let{
            it.let{ TrouteMetadata(it).userSummary }?.let {
                it.value = RWGson.gson.toJson(summary)
            }
        }
    }
}
