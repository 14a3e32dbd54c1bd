/*
 * Wraps a deserialized AccountData and exposes the signed-in user's profile, preferences,
 * permissions, labs and favorites, writing the whole object back as one JSON string in shared
 * preferences after each change. Reads are mostly null-defaulting getters over the nested user and
 * preference data. Each Pref delegate links a Preferences property to a field of that data, saves
 * on write and can mirror its value into a "remote." app preference. The companion keeps one
 * cached Account and a StateFlow: get() loads the saved JSON once, and setData replaces the
 * instance, saves login state and notifies collectors.
 */
package com.evdetor.mobile.lib.model

import app.api.AuthTokenRequest
import app.api.ErrorResponse
import app.main.RWAppHelper
import app.resources2.AppUtils
import app.resources2.ResourceIds
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.JsonParseException
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.lib.model.api.RWGson
import com.evdetor.mobile.lib.model.goals.GoalParticipant
import com.evdetor.mobile.lib.model.tracks.UserSummary
import com.evdetor.mobile.lib.model.users.RWUser
import logging.Logger2
import java.time.LocalDate
import java.time.LocalDateTime
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KMutableProperty0
import kotlin.reflect.KProperty
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class Account private constructor(private val account: AccountData) {
    /**
     * Missing user or preference objects are created and attached to the data, so later saves
     * include them and every getter can read through them without null checks.
     */
    private val user = account.user ?: CurrentUserData().also { account.user = it }
    private val prefs = user.preferences ?: UserPreferencesData().also { user.preferences = it }
    /**
     * Must be initialized before the preferences property below, because each Pref adds itself to
     * this map while Preferences is being built.
     */
    private val prefsBySerializedName = mutableMapOf<String, Pref<*>>()

    /**
     * Serializes the whole account, not just the changed field, so every mutator below costs a
     * full rewrite of the stored JSON.
     */
    private fun saveData() {
        val json = RWGson.gson.toJson(account)
        AppUtils.writeStringPref(RWAppHelper.instance, "com.evdetor.mobile.settings.FULL_JSON", json)
    }

    /**
     * Delegate binding one serialized name to a mutable property of the account data; constructing
     * it registers it for lookup by prefBySerializedName.
     */
    abstract inner class Pref<T>(
        val serializedName: String,
        private val prop: KMutableProperty0<T>
    ) : ReadWriteProperty<Preferences, T> {
        /**
         * For example "metric_units" gives "remote.metric_units", the key that setData also writes
         * directly.
         */
        val prefKey = "remote." + serializedName

        init {
            prefsBySerializedName[serializedName] = this
        }

        var value: T
            get() = prop.get()
            set(value) {
                // The data is changed first, so saveData writes out the new value.
                prop.set(value)
                saveData()
            }

        override fun getValue(thisRef: Preferences, property: KProperty<*>): T = value

        override fun setValue(thisRef: Preferences, property: KProperty<*>, value: T) {
            this.value = value
        }

        /**
         * Writes the current value to its prefKey app preference; setData calls it on every
         * registered Pref for real accounts.
         */
        abstract fun copyToPrefs()
    }

    inner class BoolPref(serializedName: String, prop: KMutableProperty0<Boolean?>) :
        Pref<Boolean?>(serializedName, prop) {
        override fun copyToPrefs() {
            // A null value leaves any existing app preference unchanged.
            value?.let { AppUtils.writeBooleanPrefApp(prefKey, it) }
        }
    }

    inner class StringPref(serializedName: String, prop: KMutableProperty0<String?>) :
        Pref<String?>(serializedName, prop) {
        override fun copyToPrefs() {
            value?.let { AppUtils.writeStringPrefApp(prefKey, it) }
        }
    }

    inner class FloatPref(serializedName: String, prop: KMutableProperty0<Float?>) :
        Pref<Float?>(serializedName, prop) {
        override fun copyToPrefs() {
            // Float values are not copied to preferences
        }
    }

    inner class IntPref(serializedName: String, prop: KMutableProperty0<Int?>) :
        Pref<Int?>(serializedName, prop) {
        override fun copyToPrefs() {
            // Stored as a string, so a visibility of 2 is written as "2".
            value?.let { AppUtils.writeStringPrefApp(prefKey, "$it") }
        }
    }

    /**
     * Each property here is read through its Pref delegate; writes go through Pref.value, reached
     * by prefBySerializedName.
     */
    inner class Preferences {
        val metricUnits by BoolPref("metric_units", prefs::metricUnits)
        val emailOnComment by BoolPref("email_on_comment", user::emailOnComment)
        val emailOnMessage by BoolPref("email_on_message", user::emailOnMessage)
        val emailOnUpdate by BoolPref("email_on_update", user::emailOnUpdate)
        val receiveSegmentNotifications by BoolPref(
            "receive_segment_notifications",
            prefs::receiveSegmentNotifications
        )
        val pushOnComment by BoolPref("push_on_comment", prefs::pushOnComment)
        val pushOnSegment by BoolPref("push_on_segment", prefs::pushOnSegment)
        val defaultPrivacyTrip by StringPref("default_privacy_trip", prefs::defaultPrivacyTrip)
        val defaultPrivacyRoute by StringPref("default_privacy_route", prefs::defaultPrivacyRoute)
        val defaultGearId by StringPref("default_gear_id", prefs::defaultGearId)
        val lat by FloatPref("lat", user::lat)
        val lng by FloatPref("lng", user::lng)
        val visibility by IntPref("visibility", user::visibility)
    }

    val preferences = Preferences()


    /**
     * Keys are matched against the key set of the account's labs map by labEnabled.
     */
    enum class Labs(var key: String) {
        HomeRedesign("mobile_home_redesign"),
        Varia("varia"),
        SurfaceTypes("surface_types"),
        MobileExplore("mobile_explore"),
        Kaboom("kaboom"),
        ShowExplorePrompt("show_explore_prompt"),
        SyroVia("mobile_explore_filters"),
        InspectPromo("inspect_promo")
    }

    /**
     * Keys are matched against the user's privileges by hasPermission.
     */
    enum class Permission(var key: String) {
        Navigate("navigate"),
        LiveLog("livelog"),
        Offline("offline"),
        AddPOI("add_poi"),
        EstimatedTime("estimated_time"),
        RoutePlanner("mobile_planner"),
        UploadTrips("upload_trip"),
        UploadRoutes("upload_route"),
        PersonalHeatmaps("personal_heatmaps");
    }

    val addDrawerItems: List<BasicDrawerItem> get() = account.additionalDrawerItems ?: emptyList()
    val description: String get() = user.description ?: ""
    val email: String get() = user.email ?: ""
    val firstName: String get() = user.firstName ?: ""
    val hasLatLng: Boolean get() = user.lat != null
    val displayName: String get() = user.displayName ?: ""
    val needsPasswordReset: Boolean get() = user.needsPasswordReset ?: false
    /**
     * Any positive raw level counts as a subscription, including levels above 10 that also make
     * admin true.
     */
    val hasSubscription: Boolean get() = rawAccountLevel > 0
    val eligibleForOnetimeTrial: Boolean get() = user.eligibleForOnetimeTrial ?: false
    val lastName: String get() = user.lastName ?: ""

    val interests: String get() = user.interests ?: ""
    val weekStartsOn: Int get() = user.weeksStartOn ?: 0
    val metricUnits: Boolean? get() = user.metricUnits

    /**
     * Falls back to fixed coordinates when latLngRaw is null.
     */
    val latLng: LatLng get() = latLngRaw ?: LatLng(45.53563, -122.658877)
    /**
     * Non-null only when both lat and lng are present; floats are widened to Double.
     */
    val latLngRaw: LatLng? get() = user.lat?.let { latApp -> user.lng?.let { lngApp -> LatLng(latApp.toDouble(), lngApp.toDouble()) } }
    /**
     * A null shadow-user flag counts as no account, same as true.
     */
    val hasAccount: Boolean get() = user.isShadowUser == false
    val name: String get() = user.name ?: ""
    /**
     * "-1" is returned when the user has no id, and that value also reaches shareUrl and the crash
     * reporter.
     */
    val id: String get() = user.id ?: "-1"
    val photoUrl: String? get() = if (hasAccount) asUser.photoUrl else null
    val userSummary: UserSummary? get() = user.userSummary?.toUserSummary()
    val admin: Boolean get() = rawAccountLevel > 10
    val asUser: RWUser get() = RWUser(user)
    val visibility: Int get() = preferences.visibility ?: 0
    val relevantGoalParticipants: List<GoalParticipant> get() = user.relevantGoalParticipants ?: emptyList()
    val shareUrl: String get() = AppUtils.getServerOrigin() + "/users/%s".format(id)
    val pushApplications: List<PushApplication> get() = user.pushApplications ?: emptyList()
    val heatmaps: List<UserHeatmap>? get() = account.user?.heatmaps
    /**
     * The privacy setting is stored as a string; a missing or non-numeric value gives 0.
     */
    val defaultRouteVisibility: Int get() = preferences.defaultPrivacyRoute?.toIntOrNull() ?: 0
    val defaultTripVisibility: Int get() = preferences.defaultPrivacyTrip?.toIntOrNull() ?: 0
    /**
     * Parsed as ISO-8601; a malformed string makes LocalDateTime.parse throw
     * DateTimeParseException.
     */
    val deactivatedAt: LocalDateTime? get() = user.deactivatedAt?.let { LocalDateTime.parse(it) }
    val deleteOn: LocalDate? get() = user.deleteOn?.let { LocalDate.parse(it) }
    /**
     * Returns a new SubscriptionData instance instead of the stored object.
     */
    val subscription: SubscriptionData? get() = user.subscription?.copy()
    val authToken: String get() = user.authToken ?: ""
    val serverDialog: ServerDialog? get() = account.dialog
    val unseenUpdates: List<UnseenUpdate> get() = user.unseenUpdates ?: emptyList()
    /**
     * Archived gear is left out and the rest is ordered by name; missing gear gives an empty list.
     */
    val visibleGears: List<Gear> get() = user.gear?.filterNot { it.archived }?.sortedBy { it.name } ?: listOf()

    enum class Level(val canUpgrade: Boolean) {
        Starter(true),
        Basic(true),
        Premium(false)
    }

    /**
     * For example raw level 0 or below gives Starter, 1 gives Basic, and 2 or 11 gives Premium.
     */
    val accountLevel: Level get() =
        when {
            rawAccountLevel > 1 -> Level.Premium
            rawAccountLevel == 1 -> Level.Basic
            else -> Level.Starter
        }

    private val rawAccountLevel: Int get() = user.accountLevel ?: 0

    /**
     * Does nothing and saves nothing when the favorites list is null; entries are normalized so
     * add, remove and hasFavorite compare the same form.
     */
    fun addFavorite(data: RWFavorite) {
        user.slimFavorites?.let {
            Logger2.debug("addFavorite ${data.objectType} ${data.objectId}")
            it.add(data.normalized)
            saveData()
        }
    }

    fun removeFavorite(objectType: String, objectId: String) {
        user.slimFavorites?.let {
            Logger2.debug("removeFavorite $objectType $objectId")
            it.remove(RWFavorite(objectType, objectId).normalized)
            saveData()
        }
    }

    fun hasFavorite(objectType: String, objectId: String): Boolean {
        return user.slimFavorites?.contains(RWFavorite(objectType, objectId).normalized) ?: false
    }

    fun clearServerDialog() {
        account.dialog = null
        saveData()
    }

    /**
     * Removes every update with the key and saves even when none matched.
     */
    fun removeUnseenUpdate(key: String) {
        user.unseenUpdates?.let {
            it.removeAll { up -> up.key == key }
            saveData()
        }
    }

    fun prefBySerializedName(serializedName: String): Pref<*>? = prefsBySerializedName[serializedName]

    fun hasPermission(p: Permission): Boolean =
        user.privileges?.contains(p.key) ?: false

    fun labEnabled(l: Labs): Boolean = account.labs?.containsKey(l.key) ?: false

    companion object {
        /**
         * Cached account returned by get(); cleared by clearAuth and replaced by setData.
         */
        private var instance: Account? = null
        /**
         * Created on the first setData call and only updated afterward.
         */
        private var _observable: MutableStateFlow<Account>? = null

        /**
         * Returns the JSON preference key, not the JSON, and only when a non-blank login token was
         * saved, so stored JSON is ignored while logged out.
         */
        private fun getSavedJson(): String? =
            if (getSavedAuthToken().isNullOrBlank()) null else "com.evdetor.mobile.settings.FULL_JSON"

        fun clearAuth() {
            // _observable is left as is, so collectors receive the next account published by
            // setData.
            instance = null

            RWAppHelper.instance.let { ctx ->
                AppUtils.writeStringPref(ctx, "com.evdetor.mobile.settings.FULL_JSON", "")
                AppUtils.writeLongPref(ctx, "com.evdetor.mobile.settings.LOGIN_STAMP", 0L)
                AppUtils.writeStringPref(ctx, "com.evdetor.mobile.settings.LOGIN_TOKEN", "")
                AppUtils.writeBooleanPref(ctx, ctx.getString(ResourceIds.pref_offline_key), false)
                AppUtils.getSharedPrefs(RWAppHelper.instance).edit().apply()
            }
        }

        @JvmStatic
        fun get(): Account {
            // After the first load the cached instance is returned without reading preferences.
            instance?.let { return it }

            // A blank or absent JSON, or one that fails to parse, falls back to an empty
            // AccountData, which setData then saves.
            val data = try {
                val json: String? = getSavedJson()?.let { key ->
                    AppUtils.readStringPrefApp(key, null)?.let { if (it.isBlank()) null else it }
                }
                json?.let { RWGson.gson.fromJson(it, AccountData::class.java) }
            } catch (e: JsonParseException) {
                Logger2.error(e, "inst: Failed to load saved json")
                null
            } ?: AccountData()

            return setData(data)
        }

        /**
         * Uses get(), so it may trigger loading; a blank token yields a plain ErrorResponse
         * instead of an AuthTokenRequest.
         */
        fun refreshRequest(): ErrorResponse = get().authToken.let {
            if (it.isBlank()) {
                ErrorResponse()
            } else {
                AuthTokenRequest(authToken = it)
            }
        }

        fun setData(
            data: AccountData,
            save: Boolean = true,
        ): Account {
            // With save true the JSON is written before the instance is published.
            val account = Account(data).also {
                if (save) {
                    it.saveData()
                }
            }

            instance = account

            RWAppHelper.instance.let { ctx ->
                if (account.hasAccount) {
                    ctx.getAnalytics().setUserProperty("id", account.id)
                    AppUtils.writeBooleanPref(
                        ctx,
                        "com.evdetor.mobile.settings.SETTINGS_LAST_USER_PAID",
                        account.accountLevel != Level.Starter
                    )
                }

                // When the account has no metric setting, the existing app preference is written
                // back unchanged, defaulting to false.
                AppUtils.writeBooleanPref(
                    ctx,
                    "remote.metric_units",
                    account.metricUnits ?: AppUtils.getBooleanPref("remote.metric_units", false)
                )

                // The crash reporter is given the user's id, name and email only outside debug
                // builds.
                if (!ctx.isDebugBuild()) {
                    FirebaseCrashlytics.getInstance().apply {
                        setUserId(account.id)
                        setCustomKey("username", account.name)
                        setCustomKey("email", account.email)
                    }
                }

                // Saving the token is what lets getSavedJson return the JSON key on the next cold
                // start.
                AppUtils.writeStringPref(ctx, "com.evdetor.mobile.settings.LOGIN_TOKEN", account.authToken)
                AppUtils.writeLongPref(ctx, "com.evdetor.mobile.settings.LOGIN_STAMP", System.currentTimeMillis())

                // The first call creates the flow; later calls push the new account to existing
                // collectors.
                _observable?.let { it.value = account } ?: run {
                    _observable = MutableStateFlow(account)
                }
                // Copied last, so values from Pref delegates overwrite the app preferences written
                // above, such as remote.metric_units.
                if (account.hasAccount) {
                    account.prefsBySerializedName.values.forEach { it.copyToPrefs() }
                }
            }

            return account
        }

        private fun getSavedAuthToken(): String? =
            AppUtils.readStringPrefApp("com.evdetor.mobile.settings.LOGIN_TOKEN", "")

        /**
         * Calling get() first ensures setData has run at least once, which is what makes the
         * non-null assertion hold.
         */
        val observable get(): StateFlow<Account> = get().let { _observable!! }
    }
}
