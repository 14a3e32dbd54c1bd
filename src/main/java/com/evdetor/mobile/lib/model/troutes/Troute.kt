/*
 * Models a route or trip that can be filled from three sources: Gson JSON through the
 * SerializedName keys, a local database Cursor, or an Android Parcel. It also holds the sync state
 * that ties a remote record to its local row. Boolean sync and download state lives in one Int bit
 * set driven by the Flag enum, and the Type enum decides whether identity and paths use the local
 * id or the remote id. After a remote read, finalizeRemoteRead merges the local sync record
 * through loadLocalBits, detects newer server data and upserts through TrouteDao. writeToParcel
 * and Creator must handle fields in the same order, and fromUri reverses the path that
 * getInternalUri builds.
 */
package com.evdetor.mobile.lib.model.troutes

import kotlinx.parcelize.parcelableCreator
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import app.database.TrouteDao
import app.resources2.AppUtils
import com.google.gson.annotations.SerializedName
import com.evdetor.mobile.core.model.TrouteStatus
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.Gear
import com.evdetor.mobile.lib.model.Photo
import com.evdetor.mobile.lib.model.api.ApiExtras
import com.evdetor.mobile.lib.model.experiences.Experience
import com.evdetor.mobile.lib.model.tracks.Cue
import com.evdetor.mobile.lib.model.tracks.LiveLog
import com.evdetor.mobile.lib.model.tracks.Metrics
import com.evdetor.mobile.lib.model.tracks.POI
import com.evdetor.mobile.lib.model.tracks.Track
import com.evdetor.mobile.lib.model.users.RWUser
import com.evdetor.mobile.lib.util.getDoubleOrNull
import com.evdetor.mobile.lib.util.getIntOrNull
import com.evdetor.mobile.lib.util.getLongOrNull
import com.evdetor.mobile.lib.util.getStringOrNull
import logging.Logger2
import java.util.Date
import java.util.Objects

/**
 * Representation of either a route or a trip.
 */

open class Troute(
	@SerializedName(value = "id", alternate = ["slug"])
	var id: TrouteRemoteId?,
	@SerializedName("lId")
	var lId: TrouteLocalId? = null, // Local Id
	@SerializedName("created_at")
	var createdAt: Date = Date(), // Date created
	@SerializedName("departed_at")
	var departedAt: Date = Date(), // Date started (departed for trip)
	@SerializedName("updated_at")
	var updatedAt: Date? = null,
	@SerializedName(value = "name", alternate = ["title"])
	var name: String? = null, // Name of Trip/Route
	@SerializedName("distance")
	var distance: Double = 0.0,
	@SerializedName("elevation_gain")
	var eleGain: Double = 0.0,
	@SerializedName("elevation_loss")
	var eleLoss: Double = 0.0,
	@SerializedName("locality")
	var locality: String? = null,
	@SerializedName("administrative_area")
	var administrativeArea: String? = null,
	@SerializedName("country_code")
	var countryCode: String? = null,
	@SerializedName("description")
	var description: String? = "",
	@SerializedName("postal_code")
	var postalCode: String? = null,
	@SerializedName("location_string")
	var locationString: String? = null,
	@SerializedName("first_lat")
	var firstLat: Double = 0.0,
	@SerializedName("first_lng")
	var firstLng: Double = 0.0,
	@SerializedName("live_logging")
	var isLiveLogging: Boolean = false,
	@SerializedName("user_id")
	private var _userId: String? = null,
	@SerializedName("related_id")
	var relatedId: String? = null,
	@SerializedName("type")
	var type: Type = Type.Trip, // trip/route
	@SerializedName("status")
	var status: TrouteStatus = TrouteStatus.Synced,
	@SerializedName("calories")
	var calories: Long = 0L,
	@SerializedName("duration")
	private var _duration: TripDuration = TripDuration(0L),
	@SerializedName("photos")
	var photos: List<Photo>? = null,
	@SerializedName("photo_ids")
	var photoIds: List<String>? = null,
	@SerializedName("comment_ids")
	var commentIds: List<String>? = null,
	@SerializedName(value = "privacy_code", alternate = ["privacyCode"])
	var privacyCode: String? = null, // For sharing private items
	@SerializedName("favId")
	var favId: String? = null,

	@SerializedName("flags")
	var flags: Int = 0,

	@SerializedName("user")
	var user: RWUser? = null,

	@SerializedName("gear")
	var gear: Gear? = null,
	@SerializedName("gear_id")
	var gearId: String? = null,

	@SerializedName("visibility")
	var visibility: Int? = null,

	@SerializedName("live_log")
	var liveLog: LiveLog? = null,

	@SerializedName("has_course_points")
	var hasCoursePoints: Boolean = false,

	@SerializedName("liked_by_current_user")
	var likedByCurrentUser: Boolean? = null,

	@SerializedName("likes_count")
	var likesCount: Int? = null,

	@SerializedName("nav_id")
	var navId: TrouteRemoteId? = null,
	@SerializedName("nav_type")
	var navType: String? = null,
	@SerializedName("nav_name")
	var navName: String? = null,

	@SerializedName("highlighted_photo_id")
	var highlightedPhotoId: String? = null,

	@SerializedName("highlighted_photo_checksum")
	var highlightedPhotoChecksum: String? = null,

	@Transient var wheelCircumference: Double = invalidCircumference,

	@Transient var navLocalIdCache: TrouteLocalId? = null,

	@Transient var rawMetadata: String? = null,

	@Transient var syncDate: Long? = null
) : Parcelable {

	// No-argument form that leaves every field at its default, with both ids null, so idValid()
	// returns false until an id is assigned.
	constructor() : this(null)

	//
	// Exposed methods
	//

	fun idValid(): Boolean = id != null

	// True only for a trip-kind type (LocalTrip or Trip) whose status is Current.
	val isCurrentTrip: Boolean get() = isTrip && status == TrouteStatus.Current

	var isDownloadPaused: Boolean
		get() = getFlag(Flag.DownloadPaused)
		set(bPaused) = setFlag(Flag.DownloadPaused, bPaused)

	// A LocalRoute in Current status, meaning a route held only locally and tied to the status
	// used for the active item.
	val isEphemeralNav: Boolean get() = type == Type.LocalRoute && status == TrouteStatus.Current
	val isLocal: Boolean get() = type.isLocal
	val isRoute: Boolean get() = type.isRoute
	val isTrip: Boolean get() = type.isTrip

	// Writes into the shared flags bit set through Flag.setIn, leaving every other bit untouched.
	fun setFlag(flag: Flag, bVal: Boolean) {
		flags = flag.setIn(flags, bVal)
	}

	fun getFlag(flag: Flag): Boolean = flag.isSetIn(flags)

	// Resets every bit, including Keep, KeepMap and PremiumEnabled, not just the download bits.
	fun clearFlags() {
		flags = 0
	}

	// Delegates to the companion so the same test also works on a raw flags Int taken from the
	// database.
	val downloaded: Boolean get() = Companion.downloaded(flags)

	val doesNotNeedDownloaded: Boolean get() = Companion.doesNotNeedDownloaded(flags)

	val premiumEnabled: Boolean get() = getFlag(Flag.PremiumEnabled)

	// Permission is granted if any one of three sources allows it: the account, this item's
	// PremiumEnabled flag, or an Experience registered under this item's path.
	val canEstimateTime: Boolean
		get() = Account.get().hasPermission(Account.Permission.EstimatedTime) || premiumEnabled || includedInCurrentExperience

	val canNavigate: Boolean
		get() = Account.get().hasPermission(Account.Permission.Navigate) || premiumEnabled || includedInCurrentExperience

	// Falls back to the nested user's id when no explicit id was stored; the setter writes only
	// the explicit value, so setting null brings the fallback back.
	var userId: String?
		get() = _userId ?: user?.id
		set(value) {
			_userId = value
		}

	// Exposes the wrapped TripDuration as a plain Long; each write replaces the wrapper with a new
	// one.
	var duration: Long
		get() = _duration.value
		set(value) {
			_duration = TripDuration(value)
		}


	// Each entry's bit comes from its ordinal, and flags are stored in the database and parcels as
	// a plain Int, so reordering or inserting entries changes the meaning of saved values. New
	// entries belong at the end.
	enum class Flag {
		Keep,
		KeepMap,
		NeedsTiles,
		NeedsTileCleaning,
		NeedsDeletion,
		NeedsTileDownload,
		DownloadPaused,
		Automatic,

		PremiumEnabled,
		NeedsRemoteUpdate;

		/**
		 * Ordinal 0 gives Keep the value 1, KeepMap 2, NeedsTiles 4, and so on up to
		 * NeedsRemoteUpdate at 512.
		 */
		val bitVal: Int = 1 shl this.ordinal

		/**
		 * Example: setIn(6, false) for NeedsTiles (4) returns 6 and not 4, which is 2; setIn(2,
		 * true) returns 6.
		 */
		fun setIn(flags: Int, bVal: Boolean): Int = when {
			bVal -> flags or bitVal
			else -> flags and bitVal.inv()
		}

		/**
		 * Tests that exactly this entry's bit is present; any other bits in flags do not affect
		 * the result.
		 */
		fun isSetIn(flags: Int): Boolean = bitVal == (flags and bitVal)
	}

	// The Cursor constructor turns the stored route_type integer into an entry by ordinal, and
	// Creator restores by name, so both the order and the names of these entries are part of
	// stored or parcelled data.
	enum class Type (
		val typeName: String,
		val collection: String,
			private val _local: Boolean,
			private val _trip: Boolean,
			private val _route: Boolean
			) {
		LocalTrip("localTrip", "localTrips", _local=true, _trip=true, _route=false),
		Route("route", "routes", _local=false, _trip=false, _route=true),
		Trip("trip", "trips", _local=false, _trip=true, _route=false),
		Segment("segment", "segments", _local=false, _trip=false, _route=false),
		Other("other", "others", _local=false, _trip=false, _route=false),
		LocalRoute("localRoute", "localRoutes", _local=true, _trip=false, _route=true);

		val isLocal : Boolean get() = _local
		val isRoute : Boolean get() = _route
		val isTrip : Boolean get() = _trip

		companion object {
			/**
			 * Matching ignores case and underscores, so "LOCAL_ROUTE", "localroute" and
			 * "localRoute" all return LocalRoute.
			 */
			@JvmStatic
			fun fromString(str: String?): Type {
				// A null or unmatched string falls through to Other with a warning rather than
				// throwing.
				if (str != null) {
					val typeMap = stringMap
					typeMap[getSanitizedForCompare(str)]?.let {
						return it
					}
				}

				val other = Other
				Logger2.warn("fromString: unknown troute type $str, returning $other")
				return other
			}

			private fun getSanitizedForCompare(str: String): String {
				return str.lowercase().replace("_", "")
			}

			/**
			 * Built once from each entry's typeName after normalising it, so lookup keys and
			 * inputs pass through the same normalising step.
			 */
			private val stringMap: Map<String, Type> =
				values().map { Pair(getSanitizedForCompare(it.typeName), it) }.toMap()
		}
	}

	// Example: a Trip with remote id 42 yields "trips/42", a LocalTrip with local id 7 yields
	// "localTrips/7", and a missing id yields ".../invalid".
	val path: String get() = "${type.collection}/$idForPath"

	//
	// METRICS
	//

	var created: Long
		get() = createdAt.time
		set(created) {
			createdAt = Date(created)
		}
	// Returns 0 when updatedAt is unset, so comparisons treat an unknown update time as the oldest
	// possible.
	val updated: Long get() =
		updatedAt?.time ?: 0L

	val started: Long
		get() = departedAt.time

	// An explicit locationString wins; otherwise the non-blank parts are joined, skipping the
	// literal text "null". For example, locality "X", no area and country "Y" give "X, Y", and
	// all-empty parts give "".
	fun constructedLocal(): String? = when(locationString)  {
			null -> listOf( locality, administrativeArea, countryCode)
				.filter { it.isNullOrBlank().not() && it != "null" }
				.joinToString(", ")
			else -> locationString
		}

	@Suppress(
		"NAME_SHADOWING")
	// Builds an item with only a remote id, a type and a name; every other field keeps its
	// default.
	constructor(id: TrouteRemoteId?, type: Type, str: String?) : this(id, null, name = str, type = type)

	// Gather information from Troutes DB
	constructor(cur: Cursor) : this(
		id = cur.getStringOrNull("rwgps_id")?.let { TrouteRemoteId.make(it) },
		lId = TrouteLocalId.make(cur.getLong(cur.getColumnIndex("_id"))),
		name = cur.getString(cur.getColumnIndex("route_name")),
		type = Type.values()[cur.getInt(cur.getColumnIndex("route_type"))],
		status = TrouteStatus.values()[cur.getInt(cur.getColumnIndex("route_status"))],
		distance = cur.getLong(cur.getColumnIndex("distance")).toDouble(),
		_userId = cur.getLong(cur.getColumnIndex("rwuser_id")).takeIf { it > 0 }?.toString(),
		locationString = cur.getString(cur.getColumnIndex("locality")),
		createdAt = Date(cur.getLong(cur.getColumnIndex("created_at"))),
		departedAt = Date(cur.getLong(cur.getColumnIndex("started_at"))),
		updatedAt = Date(cur.getLong(cur.getColumnIndex("updated_at"))),
		calories = cur.getLong(cur.getColumnIndex("calories")),
		eleGain = cur.getLong(cur.getColumnIndex("ele_gain")).toDouble(),
		eleLoss = cur.getLong(cur.getColumnIndex("ele_loss")).toDouble(),
		flags = cur.getInt(cur.getColumnIndex("flags")),
		hasCoursePoints = cur.getInt(cur.getColumnIndex("has_course_points")) == 1,
		privacyCode = cur.getStringOrNull("privacy_code"),
		visibility = cur.getIntOrNull("visibility"),
		gearId = cur.getLongOrNull("gear_id")?.toString(),
		wheelCircumference = cur.getDoubleOrNull("circumfrence") ?: invalidCircumference,
		navLocalIdCache = cur.getStringOrNull("remote_route_id")?.let { TrouteLocalId.make(it) },
		syncDate = cur.getLongOrNull("sync_date")
	)

	// The incoming object carries the server's updatedAt. That value is saved before loadLocalBits
	// replaces updatedAt with the local sync time, and the two are then compared. Returns true
	// only when the server copy is strictly newer. For example, a server time of 2000 against a
	// local time of 1500 restores 2000, re-marks tiles if the item is kept offline, and upserts
	// the row.
	fun finalizeRemoteRead(newType: Type, addToDB: Boolean, isPremium: Boolean? = null): Boolean {
		Logger2.debug("finalizeRemoteRead $this newType: $newType addToDB: $addToDB")
		this.type = newType
		val oldUpdated = updatedAt

		// Load local sync info for remote routes/trips.
		if(this.type == Type.Route || this.type == Type.Trip) {
			// Only remote routes and trips are matched against a local sync record; for other
			// types updatedAt is left alone, so the comparison below can never report an update.
			this.loadLocalBits()
		}

		if (isPremium != null) {
			setFlag(Flag.PremiumEnabled, isPremium)
		}

		// Items awaiting upload or complete keep their local state: no timestamp change, no tile
		// marking and no upsert.
		if (status != TrouteStatus.AwaitingUpload && status != TrouteStatus.Complete) {
			val localUpdated = updatedAt
			val updated = oldUpdated != null && (localUpdated == null || oldUpdated.time > localUpdated.time)

			if(updated) {
				Logger2.debug("finalizeRemoteRead: %s updated from remote", this)

				this.updatedAt = oldUpdated
				maybeMarkTilesNeedRefresh()
			}
			// Save to local db
			if(addToDB || lId != null) {
				Logger2.debug("finalizeRemoteRead upsert $this")
				TrouteDao.upsert(this)
			}

			return updated
		}

		return false
	}

	// Returns whether the item is kept offline; only then are both the tile-need and tile-cleaning
	// bits set, so a later sync pass can refetch map tiles.
	fun maybeMarkTilesNeedRefresh():Boolean = markedForDownload.also { marked ->
		if (marked) {
			this.needsTilesMarked = true
			this.needsTilesCleaned = true
		}
	}

	//
	// FOR SYNC
	//

	var keepMapsOnDevice: Boolean
		get() = getFlag(Flag.KeepMap)
		set(bKeepMap) = setFlag(Flag.KeepMap, bKeepMap)

	var keepOnDevice: Boolean
		get() = getFlag(Flag.Keep)
		set(bKeep) = setFlag(Flag.Keep, bKeep)

	// True if either the whole item or only its map is kept on the device.
	val markedForDownload: Boolean
		get() = keepMapsOnDevice || keepOnDevice

	private val includedInCurrentExperience: Boolean
		get() = Experience.get(path) != null

	var needsTilesMarked: Boolean
		get() = getFlag(Flag.NeedsTiles)
		set(isNeeded) = setFlag(Flag.NeedsTiles, isNeeded)
	var needsTilesDownloaded: Boolean
		get() = getFlag(Flag.NeedsTileDownload)
		set(isNeeded) = setFlag(Flag.NeedsTileDownload, isNeeded)
	var needsTilesCleaned: Boolean
		get() = getFlag(Flag.NeedsTileCleaning)
		set(isNeeded) = setFlag(Flag.NeedsTileCleaning, isNeeded)

	// Fills related objects from the side records of an API response: photos are rebuilt from
	// photoIds, and ids missing from extras are dropped. The user is replaced only when a match
	// exists. Gear is filled only if not already set, with a bare placeholder when the id has no
	// record.
	fun loadExtras(extras: ApiExtras) {
		// Sets user, photo, gear info from records stored in ApiExtras
		this.photoIds?.let { ids ->
			this.photos = ids.mapNotNull {
				extras.get<Photo>(Photo::class.java, it)
			}
		}
		userId?.let {
			extras.get<RWUser>(RWUser::class.java, it)?.also { newUser ->
				this.user = newUser
			}
		}

		if(this.gear == null) {
			this.gearId?.let {
				this.gear = when (val existingGear = extras.get<Gear>(Gear::class.java, it)) {
					null -> Gear(it, "", false)
					else -> existingGear
				}
			}
		}
	}

	/**
	 * Loads local id, flags, status and sync info from the local database
	 */
	fun loadLocalBits() {

		(lId?.let { lId ->
			TrouteDao.querySyncRecordById(lId)
		} ?: id?.let { id ->
			TrouteDao.querySyncRecordByRemote(id, type)
		})?.let{ previousSyncRecord ->
			this.lId = TrouteLocalId.make(previousSyncRecord.routeId.toString())
			// These four assignments overwrite whatever the remote read supplied, which is why
			// finalizeRemoteRead saves updatedAt before this method runs.
			this.flags = previousSyncRecord.serverId ?: 0
			this.status = previousSyncRecord.status ?: TrouteStatus.Synced
			this.updatedAt = previousSyncRecord.syncedAt
			this.syncDate = previousSyncRecord.remoteId ?: 0L
		}
	}

	// Both image URLs are null when there is no remote id, or for types other than Route, Trip and
	// Segment.
	val thumbnailURL: String? get() =
		getThumbnailUrl(this.type, id)

	val previewURL: String? get() =
		getPreviewUrl(this.type, id)

	//
	// Exposed data for visual representations
	//

	// Returns the URL that loads the real route on the website
	val shareURL: String? get() = id?.let {
		// Every non-trip type, including Segment and Other, is shared under the routes path.
		val path = when (type.isTrip) {
			true -> "/trips/%s"
			else -> "/routes/%s"
		}

		val pathWithId = String.format(path, it.value)
		// The privacy code is added only when present, giving for example origin +
		// "/trips/42?privacy_code=p".
		val privParam = privacyCode?.let { "?privacy_code=$it" } ?: ""

		AppUtils.getServerOrigin() + pathWithId + privParam
	}

	/**
	 * Returns a app-specified URI of "rwgps://app/trips/123?privacy_code=abcdef" or "rwgps://app/routes/456?privacy_code=ghijkl"
	 */
	val internalUri: Uri get() = getInternalUri(null)

	// Builds an app-scheme URI from path plus an optional fragment and the privacy code; fromUri
	// parses the same layout back into an item.
	fun getInternalUri(fragment: String?): Uri =
		Uri.Builder()
			.scheme("rwgps")
			.authority("app")
			.appendEncodedPath(path)
			.apply {
				fragment?.let { fragment ->
					fragment(fragment)
				}
				privacyCode?.let { privacyCode ->
					appendQueryParameter("privacy_code", privacyCode)
				}
			}
			.build()

	val internalURL: String get() =	internalUri.toString()

	val viewIntent: Intent get() = AppUtils.newUriViewIntent(internalUri)
	// Local types are addressed by local id and all others by remote id, so a LocalTrip whose lId
	// is still null gets the path segment "invalid".
	private val idForPath: String get() = (when(isLocal) {
			true -> this.lId?.value
			false -> this.id?.value
	}) ?: "invalid"

	//
	// Misc. stuff
	//
	val commentCount: Int get() = commentIds?.size ?: 0

	// Computed once on first access; later changes to type or the date fields do not refresh it.
	val timeInfo: TrouteTimeInfo? by lazy { TrouteTimeInfo.make(type, createdAt, updatedAt, departedAt) }
	// Only Type.Trip uses the departure date; LocalTrip and the other types use the creation date.
	val mostRelevantBeginning: Date? get() = when (type) {
		Type.Trip -> departedAt
		else -> createdAt
	}

	//
	// Cached deserializable data
	//

	@SerializedName("track_points")
	private var _trackPoints: Track? = null
	// These cached fields are filled only by JSON deserialization and are not written by
	// writeToParcel, so an item restored from a Parcel has full == null.
	@SerializedName("course_points")
	private var _coursePoints: List<Cue>? = null
	@SerializedName("metrics")
	private var _metrics: Metrics? = null
	@SerializedName("points_of_interest")
	private var _pointsOfInterest: List<POI>? = null
	@SerializedName("poi_ids")
	private var _poiIds: List<String>? = null

	// Null unless track points were deserialized; the other parts default to empty lists or empty
	// Metrics. The value is fixed on first access.
	val full: TrouteFull? by lazy {
		_trackPoints?.let {
			TrouteFull(it,
				_coursePoints ?: listOf(),
				_pointsOfInterest?.toMutableList() ?: mutableListOf(),
				_poiIds,
				_metrics ?: Metrics()
			)
		}
	}

	//
	// Builtin Interfaces
	//

	override fun describeContents(): Int {
		return 0
	}

	// Remote items are equal by remote id and type; local items must also share a local id. For
	// example, two LocalTrips with null id but lIds 1 and 2 are unequal.
	override fun equals(other: Any?): Boolean {
		val otherTroute: Troute = other as? Troute ?: return false

		return (otherTroute.id == id && otherTroute.type == type && (!isLocal || otherTroute.lId == lId))
	}

	// Includes lId exactly when equals compares it, so equal items always produce equal hashes.
	override fun hashCode(): Int {
		return when(isLocal) {
			true -> Objects.hash(id, lId, type)
			else -> Objects.hash(id, type)
		}
	}

	// Each nullable value is written as a 1 or 0 presence marker, followed by the value only when
	// present. Creator reads in exactly this sequence, so any change here must be mirrored there
	// field for field.
	override fun writeToParcel(out: Parcel, flags: Int) {
		// Make sure you update CREATOR when adding new fields

		id?.also {
			out.writeInt(1)
			it.writeToParcel(out, flags)
		} ?: out.writeInt(0)

		lId?.apply {
			out.writeInt(1)
			writeToParcel(out, flags)
		} ?: out.writeInt(0)

		out.writeSerializable(createdAt)
		out.writeSerializable(departedAt)
		out.writeSerializable(updatedAt)
		out.writeString(name)
		out.writeDouble(distance)
		out.writeDouble(eleGain)
		out.writeDouble(eleLoss)
		out.writeString(locality)
		out.writeString(administrativeArea)
		out.writeString(countryCode)
		out.writeString(description)
		out.writeString(postalCode)
		out.writeString(locationString)
		out.writeDouble(firstLat)
		out.writeDouble(firstLng)
		out.writeInt(if (isLiveLogging) 1 else 0)
		out.writeString(_userId)
		out.writeString(relatedId)

		// Enums are parcelled by name, so Creator's valueOf requires the same entry names on both
		// sides.
		out.writeString(type.name)
		out.writeString(status.name)
		out.writeLong(calories)
		// Duration is always present and is written without a presence marker.
		_duration.writeToParcel(out, flags)

		// Photos use marker, count, then each photo, matching the repeat loop in Creator.
		photos?.also { photos ->
			out.writeInt(1)
			out.writeInt(photos.size)
			photos.forEach { it.writeToParcel(out, flags) }
		} ?: out.writeInt(0)

		out.writeStringList(photoIds)
		out.writeStringList(commentIds)

		out.writeString(privacyCode)
		out.writeString(favId)
		// this.flags is the item's bit set; the plain flags parameter is the Parcelable
		// write-flags value passed on to nested objects.
		out.writeInt(this.flags)

		user?.also {
			out.writeInt(1)
			it.writeToParcel(out, flags)
		} ?: out.writeInt(0)
		gear?.also {
			out.writeInt(1)
			it.writeToParcel(out, flags)
		} ?: out.writeInt(0)
		out.writeString(gearId)

		visibility?.also {
			out.writeInt(1)
			out.writeInt(it)
		} ?: out.writeInt(0)

		out.writeParcelable(liveLog, flags)
		out.writeInt(if (hasCoursePoints) 1 else 0)

		likedByCurrentUser?.also {
			out.writeInt(1)
			out.writeInt(if (it) 1 else 0)
		} ?: out.writeInt(0)

		likesCount?.also {
			out.writeInt(1)
			out.writeInt(it)
		} ?: out.writeInt(0)

		navId?.also {
			out.writeInt(1)
			it.writeToParcel(out, flags)
		} ?: out.writeInt(0)
		out.writeString(navType)
		out.writeString(navName)

		out.writeString(highlightedPhotoId)
		out.writeString(highlightedPhotoChecksum)

		// Always written, so the -1.0 sentinel for an unknown circumference survives the round
		// trip.
		out.writeDouble(wheelCircumference)
		navLocalIdCache?.also {
			out.writeInt(1)
			it.writeToParcel(out, flags)
		} ?: out.writeInt(0)

		out.writeString(rawMetadata)

		syncDate?.also {
			out.writeInt(1)
			out.writeLong(it)
		} ?: out.writeInt(0)
	}

	val highlightedPhoto: Photo? by lazy {
		// An id of "0" is treated as no highlighted photo.
		highlightedPhotoId?.takeIf { it != "0" }?.let { id ->
			Photo(id, highlightedPhotoChecksum, "", this.id?.value, this.type.typeName)
		}
	}

	class Creator : Parcelable.Creator<Troute> {
		override fun newArray(size: Int): Array<out Troute?> = arrayOfNulls(size)
		/**
		 * Reads fields in the same sequence writeToParcel wrote them; a marker of 0 means the next
		 * value was never written and must not be read.
		 */
		override fun createFromParcel(parcel: Parcel): Troute {

			return Troute(
				id = when (parcel.readInt() == 0) {
					true -> null
					else -> parcelableCreator<TrouteRemoteId>().createFromParcel(parcel)
				},
				lId = when (parcel.readInt() == 0) {
					true -> null
					else -> parcelableCreator<TrouteLocalId>().createFromParcel(parcel)
				},
				createdAt = parcel.readSerializable() as Date,
				departedAt = parcel.readSerializable() as Date,
				updatedAt = parcel.readSerializable() as Date?,
				name = parcel.readString(),
				distance = parcel.readDouble(),
				eleGain = parcel.readDouble(),
				eleLoss = parcel.readDouble(),
				locality = parcel.readString(),
				administrativeArea = parcel.readString(),
				countryCode = parcel.readString(),
				description = parcel.readString(),
				postalCode = parcel.readString(),
				locationString = parcel.readString(),
				firstLat = parcel.readDouble(),
				firstLng = parcel.readDouble(),
				isLiveLogging = parcel.readInt() != 0,
				_userId = parcel.readString(),
				relatedId = parcel.readString(),
				type = Type.valueOf(parcel.readString()),
				status = TrouteStatus.valueOf(parcel.readString()),
				calories = parcel.readLong(),
				_duration = TripDuration.CREATOR.createFromParcel(parcel),
				photos = when (parcel.readInt() == 0) {
					true -> null
					else -> ArrayList<Photo>().also { photos ->
						repeat (parcel.readInt()) {
							// Reads exactly as many photos as the count that writeToParcel wrote
							// before them.
							photos.add(parcelableCreator<Photo>().createFromParcel(parcel))
						}
					}
				},
				photoIds = parcel.createStringArrayList(),
				commentIds = parcel.createStringArrayList(),
				privacyCode = parcel.readString(),
				favId = parcel.readString(),
				flags = parcel.readInt(),
				user = when (parcel.readInt() == 0) {
					true -> null
					else -> RWUser.CREATOR.createFromParcel(parcel)
				},
				gear = when (parcel.readInt() == 0) {
					true -> null
					else -> Gear.CREATOR.createFromParcel(parcel)
				},
				gearId = parcel.readString(),

				visibility = when (parcel.readInt() == 0) {
					true -> null
					else -> parcel.readInt()
				},
				liveLog = parcel.readParcelable(Troute::class.java.classLoader),
				hasCoursePoints = parcel.readInt() != 0,
				likedByCurrentUser = when (parcel.readInt() == 0) {
					true -> null
					else -> parcel.readInt() != 0
				},
				likesCount = when (parcel.readInt() == 0) {
					true -> null
					else -> parcel.readInt()
				},
				navId = when (parcel.readInt() == 0) {
					true -> null
					else -> parcelableCreator<TrouteRemoteId>().createFromParcel(parcel)
				},
				navType = parcel.readString(),
				navName = parcel.readString(),
				highlightedPhotoId = parcel.readString(),
				highlightedPhotoChecksum = parcel.readString(),
				wheelCircumference = parcel.readDouble(),
				navLocalIdCache = when (parcel.readInt() == 0) {
					true -> null
					else -> parcelableCreator<TrouteLocalId>().createFromParcel(parcel)
				},
				rawMetadata = parcel.readString(),
				syncDate = when (parcel.readInt() == 0) {
					true -> null
					else -> parcel.readLong()
				}
			)
		}
	}

	companion object {

		var LOCAL_REROUTE_ID = "-3"

		/**
		 * Exposed as a static field through JvmField, which Android requires for looking up a
		 * Parcelable creator.
		 */
		@JvmField val CREATOR: Parcelable.Creator<Troute> = Creator()
		/**
		 * Expects at least two path segments, collection then id, as built by getInternalUri. An
		 * unknown collection or an id that cannot be made returns null. Otherwise the stored row
		 * is used, or a bare item when none exists.
		 */
		fun fromUri(uri: Uri): Troute? = uri.pathSegments.let { pathSegments ->
			pathSegments?.takeIf { it.size >= 2 }?.let {

				val id = it[1] ?: return null
				val type: Type = Type.values().firstOrNull { t ->
					t.collection == it[0]
				} ?: return null

				if(type.isLocal) {
						TrouteLocalId.make(id)?.let { lid ->
							TrouteDao.findById(lid) ?: Troute(id = null, lId = lid, type = type)
					}
				} else {
					TrouteRemoteId.make(id)?.let {	rid ->
						TrouteDao.findByRemoteId(rid, type) ?: Troute(id = rid, type = type)

					}
				}?.let { tr ->
					tr.apply {
						// Applied to both stored and new items; a URI without a privacy_code sets
						// it to null.
						privacyCode = uri.getQueryParameter("privacy_code")
						// Runs after the lookup so flags, status and sync info come from the local
						// sync record when one exists.
						loadLocalBits()
					}

				}
			}
		}

		/**
		 * True when the map is not kept offline, or when it is kept and fully downloaded.
		 */
		fun doesNotNeedDownloaded(flags: Int): Boolean = !Flag.KeepMap.isSetIn(flags) || downloaded(flags)
		/**
		 * Example: flags 2 (KeepMap only) is downloaded, while 6 (KeepMap plus NeedsTiles) and 34
		 * (KeepMap plus NeedsTileDownload) are not.
		 */
		fun downloaded(flags: Int): Boolean = Flag.KeepMap.isSetIn(flags) && !Flag.NeedsTiles.isSetIn(flags) && !Flag.NeedsTileDownload.isSetIn(flags)

		fun getPreviewUrl(type: Type, id: TrouteRemoteId?): String? =
			when(id) {
				null -> null
				else -> getImageUrl(type, id, "/%1\$s/%2\$s/hover_preview@2x.png")
			}

		fun getThumbnailUrl(type: Type, id: TrouteRemoteId?): String? = when(id) {
			null -> null
			else -> getImageUrl(type,id, "/%1\$s/%2\$s/cornea.png")
		}

		/**
		 * The path template takes the collection name and the id value as positional arguments;
		 * other types have no server images and return null.
		 */
		private fun getImageUrl(type: Type, id:TrouteRemoteId, path: String): String? =
			when (type) {
				Type.Route, Type.Trip, Type.Segment -> AppUtils.getServerUrl() + String.format(path, type.collection, id.value)
				else -> null
			}

		/**
		 * Sentinel for an unknown wheel circumference; the Cursor constructor uses it when the
		 * column is null.
		 */
		const val invalidCircumference: Double = -1.0
	}
}
