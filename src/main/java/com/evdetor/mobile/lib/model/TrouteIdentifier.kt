package com.evdetor.mobile.lib.model

import android.net.Uri
import app.database.RouteRecord
import app.database.TrouteDao
import app.resources2.AppUtils
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteRemoteId

data class TrouteIdentifier(val id: TrouteRemoteId, val type: Troute.Type, val privacyCode: String? = null) {

    val path = "${type.collection}/${id.value}"
    val thumb = AppUtils.getServerUrl() + "/%1\$s/%2\$s/cornea.png".format(type.collection, id.value)

    val localBits: RouteRecord? by lazy {
        TrouteDao.querySyncRecordByRemote(id, type)
    }

    fun getInternalUri(fragment: String?): Uri {
        val builder = Uri.Builder()
                .scheme("rwgps")
                .authority("app")
                .appendEncodedPath(path)
        if (fragment != null) {
            builder.fragment(fragment)
        }
        // The privacy code rides along as a privacy_code query parameter on the internal URI.
        if (privacyCode != null) {
            builder.appendQueryParameter("privacy_code", privacyCode)
        }
        return builder.build()
    }
}
