/*
 * Builds one Gson set up for the API's snake_case JSON and its custom adapters, then caches it in
 * a private holder for every later caller. The first call, through either gson or getTestGson,
 * fixes the mode for the whole process. Test mode adds local LatLng and LatLngBounds adapters.
 * Normal mode instead passes the builder to the app helper to finish. Later calls return the
 * cached instance, and asking for the other mode throws.
 */
package com.evdetor.mobile.lib.model.api

import app.main.RWAppHelper

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.LatLngBounds
import com.evdetor.mobile.lib.model.Photo
import com.evdetor.mobile.lib.model.UserSummaryData
import com.evdetor.mobile.lib.model.api.deserializers.ApiExtrasTypeAdapter
import com.evdetor.mobile.lib.model.api.deserializers.CoerciveBooleanTypeAdapter
import com.evdetor.mobile.lib.model.api.deserializers.CoerciveEnumTypeAdapter
import com.evdetor.mobile.lib.model.api.deserializers.CoerciveLongTypeAdapter
import com.evdetor.mobile.lib.model.api.deserializers.CombinedTrouteTypeAdapter
import com.evdetor.mobile.lib.model.api.deserializers.CueActionTypeAdapter
import com.evdetor.mobile.lib.model.api.deserializers.RWDateAdapter
import com.evdetor.mobile.lib.model.api.deserializers.RWFavoriteTypeAdapterFactory
import com.evdetor.mobile.lib.model.api.deserializers.RWLatLngBoundsAdapter
import com.evdetor.mobile.lib.model.api.deserializers.RWLatLngTypeAdapter
import com.evdetor.mobile.lib.model.api.deserializers.RWPhotoTypeAdapter
import com.evdetor.mobile.lib.model.api.deserializers.RWTrackTypeAdapter
import com.evdetor.mobile.lib.model.api.deserializers.RWUserTypeAdapterFactory
import com.evdetor.mobile.lib.model.api.deserializers.TrouteTypeTypeAdapter
import com.evdetor.mobile.lib.model.api.deserializers.UserSummaryDataTypeAdapter
import com.evdetor.mobile.lib.model.api.deserializers.UserSummaryTypeAdapter
import com.evdetor.mobile.lib.model.events.EventRemoteId
import com.evdetor.mobile.lib.model.goals.GoalParticipantRemoteId
import com.evdetor.mobile.lib.model.goals.GoalRemoteId
import com.evdetor.mobile.lib.model.searches.KeywordSearchResultType
import com.evdetor.mobile.lib.model.tracks.Cue
import com.evdetor.mobile.lib.model.tracks.Track
import com.evdetor.mobile.lib.model.tracks.UserSummary
import com.evdetor.mobile.lib.model.troutes.TripDuration
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId
import com.evdetor.mobile.lib.model.troutes.TrouteRemoteId

import java.util.Date

object RWGson {

    /**
     * Production instance; every read goes through getGsonInner, so the first read builds it and
     * later reads return the same object.
     */
    @JvmStatic
    val gson: Gson
        get() = getGsonInner(false)

    /**
     * Must be called before anything reads gson, otherwise the mode check in getGsonInner throws.
     */
    fun getTestGson(): Gson {
        return getGsonInner(true)
    }

    /**
     * Reports the mode of the cached instance, or false if no Gson has been built yet.
     */
    @JvmStatic
    val isTest: Boolean
        get() = holder?.isTest ?: false

    /**
     * Null until the first build; afterwards it holds both the Gson and the mode it was built for.
     */
    private var holder: GsonHolder? = null
    private fun getGsonInner(isTest: Boolean): Gson {
        // For example, reading gson and then calling getTestGson throws here rather than returning
        // an instance with different adapters.
        if (holder != null && holder!!.isTest != isTest) {
            throw IllegalStateException("cannot mix test and non-test gson instances")
        }

        if (holder == null) {
            // The naming policy maps a field errorCode to the JSON key error_code. Special
            // floating-point values let NaN and Infinity be written instead of making
            // serialization fail. Boolean and Long are registered for both boxed and primitive
            // types because Gson matches these registrations by exact type.
            val builder = GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .serializeSpecialFloatingPointValues()
                    .registerTypeAdapterFactory(RWFavoriteTypeAdapterFactory())
                    .registerTypeAdapterFactory(RWUserTypeAdapterFactory())
                    .registerTypeAdapterFactory(CombinedTrouteTypeAdapter.factory)
                    .registerTypeAdapterFactory(ApiExtrasTypeAdapter.factory)
                    .registerTypeAdapter(Boolean::class.javaObjectType, CoerciveBooleanTypeAdapter())
                    .registerTypeAdapter(Boolean::class.javaPrimitiveType, CoerciveBooleanTypeAdapter())
                    .registerTypeAdapter(Long::class.javaObjectType, CoerciveLongTypeAdapter())
                    .registerTypeAdapter(Long::class.javaPrimitiveType, CoerciveLongTypeAdapter())
                    .registerTypeAdapter(Date::class.java, RWDateAdapter())
                    .registerTypeAdapter(Track::class.java, RWTrackTypeAdapter())
                    .registerTypeAdapter(Photo::class.java, RWPhotoTypeAdapter())
                    .registerTypeAdapter(UserSummary::class.java, UserSummaryTypeAdapter())
                    .registerTypeAdapter(UserSummaryData::class.java, UserSummaryDataTypeAdapter())
                    .registerTypeAdapter(Cue.CueAction::class.java, CueActionTypeAdapter())
                    .registerTypeAdapter(TripDuration::class.java, TripDuration.LocalTypeAdapter())
                    .registerTypeAdapter(TrouteRemoteId::class.java, TrouteRemoteId.TypeAdapter())
                    .registerTypeAdapter(TrouteLocalId::class.java, TrouteLocalId.TypeAdapter())
                    .registerTypeAdapter(GoalRemoteId::class.java, GoalRemoteId.TypeAdapter())
                    .registerTypeAdapter(GoalParticipantRemoteId::class.java, GoalParticipantRemoteId.TypeAdapter())
                    .registerTypeAdapter(EventRemoteId::class.java, EventRemoteId.TypeAdapter())
                    .registerTypeAdapter(Troute.Type::class.java, TrouteTypeTypeAdapter())
                    .registerTypeAdapter(KeywordSearchResultType::class.java, CoerciveEnumTypeAdapter(KeywordSearchResultType::class.java, KeywordSearchResultType.Default))

            // Only test mode registers the LatLng adapters here; normal mode never reaches
            // RWAppHelper.instance in this branch's alternative, and test mode never touches it.
            if (isTest) {
                builder.registerTypeAdapter(LatLng::class.java, RWLatLngTypeAdapter())
                builder.registerTypeAdapter(LatLngBounds::class.java, RWLatLngBoundsAdapter())
            } else {
                // The app helper can register more adapters on the same builder before create is
                // called.
                RWAppHelper.instance.configureGson(builder)
            }

            // The holder is set only after create succeeds, so an exception thrown while building
            // leaves holder null.
            val gson = builder.create()
            holder = GsonHolder(gson, isTest)
            return gson
        }
        // Reached only when an instance already exists and its mode matched the request.
        return holder!!.gson
    }

    /**
     * Keeps the instance and its mode in one nullable field, so a single null check tells whether
     * anything has been built.
     */
    private class GsonHolder(val gson: Gson, val isTest: Boolean)
}
