/*
 * The application class runs startup housekeeping in onCreate: preference migrations, clearing an
 * old cache folder, notification channels, an optional database dump and upload, and map setup,
 * ending with a surface-rules refresh posted four seconds later. It also routes hardware sensor
 * callbacks from one HardwareConnector, built on first request, to the HardwareListener most
 * recently given to getOrCreateConnector or setListener. onAppReady closes out the latest trip,
 * and a lazily built Handler backs post, postDelayed and the delayed startup action.
 */
package com.evdetor.mobile

import android.os.Build
import android.os.Bundle
import android.widget.Toast
import app.main.RWAppHelper
import com.google.gson.GsonBuilder
import com.mapbox.common.HttpServiceFactory
import com.mapbox.maps.ResourceOptionsManager
import com.evdetor.mobile.core.async.AsyncJobExecutor
import com.evdetor.mobile.core.async.jobs.RWAsyncJob
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.TrouteStatus
import com.evdetor.mobile.fragments.maps.RWMap
import com.evdetor.mobile.lib.async.RWAuthSync
import com.evdetor.mobile.lib.jobs.ExperiencePurgeJob
import com.evdetor.mobile.lib.jobs.net.photos.UploadPhotoRequest
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.planner.EditSegment
import com.evdetor.mobile.lib.util.CacheDirs
import com.evdetor.mobile.lib.util.postDelayedAction
import com.evdetor.mobile.maps.planner.mutations.EditMutation
import com.evdetor.mobile.model.ExperienceUpdater
import com.evdetor.mobile.output.RWNotification
import com.evdetor.mobile.service.RWLoggingService
import com.evdetor.mobile.service.location.LocationHelper
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType
import com.ralrevio.connector.util.Features
import providers.Authorities
import app.database.BaseDbHelper
import app.database.TrouteDao
import calibration.speed.HardwareConnector
import calibration.speed.HardwareListener
import java.io.File
import app.jobs.RecoverOrphanTripsJob
import logging.Logger2
import app.logging.AppLogTree
import timber.log.Timber
import app.ui.NetworkMonitor
import nl.snp.mobile.R
import app.planner.persist.EditMutationAdapter
import app.planner.persist.EditSegmentAdapter
import app.resources2.AppUtils
import app.provider.DevicesContract
import app.provider.PhotosContract
import sensor.SensorConnection
import app.sync.LogUploadRequest
import app.tile.MapInitializer
import app.tile.MapTileInterceptor
import tile.TileHttpService

class RWApp : RWAppHelper(), HardwareListener {

    companion object {
        // This build is the phone app, not the Wear OS one.
        const val IS_WEAR = false

        /**
         * Maps each old preference key, which held a list index, to the new key that holds a map
         * type name; onCreate uses it for a one-time migration.
         */
        private val preferenceKeyMap = mapOf(
            "com.evdetor.mobile.settings.MAP_TYPE_MB" to "com.evdetor.mobile.settings.MAP_TYPE_NAME",
            "com.evdetor.mobile.settings.MAP_TYPE_PLANNER" to "com.evdetor.mobile.settings.MAP_TYPE_NAME_PLANNER",
        )
        /**
         * The order here defines the old index meaning: a stored 2 becomes Satellite's name and a
         * stored 5 becomes Esri's, so reordering this list changes migration results.
         */
        private val mapTypes = listOf(
            RWMap.MapType.Rwgps,
            RWMap.MapType.Standard,
            RWMap.MapType.Satellite,
            RWMap.MapType.Terrain,
            RWMap.MapType.Hybrid,
            RWMap.MapType.Esri,
            RWMap.MapType.OSM,
            RWMap.MapType.OSMCycle,
            RWMap.MapType.OSMOutdoor,
            RWMap.MapType.USGSTopo,
            RWMap.MapType.MapZen,
            RWMap.MapType.MBTiles,
        )

        /**
         * The `as` cast throws if the helper's instance is not an RWApp.
         */
        @JvmStatic
        fun getApp(): RWApp = RWAppHelper.instance as RWApp

        @JvmStatic
        fun isInitialized(): Boolean {
            return getApp().isAppReady()
        }

        fun logEvent(event: String, params: Bundle? = null) = RWAppHelper.logEvent(event, params)

        // -------------------------------------------------------------------------------------
        // Helper functions
        // -------------------------------------------------------------------------------------
        private fun handleUncaughtException(
            handler: Thread.UncaughtExceptionHandler?,
            thread: Thread,
            ex: Throwable
        ) {
            // The crash is logged first, then passed to the handler that was installed before this
            // one, so the earlier crash behaviour still runs; with no earlier handler it is only
            // logged.
            Logger2.error(ex, "Uncaught exception!")
            handler?.uncaughtException(thread, ex)
        }

        private fun onDumpUploadSucceeded(zipFile: File, app: RWApp, job: RWAsyncJob) {
            // Both upload callbacks delete the exported zip, so it does not stay on disk after
            // either outcome.
            zipFile.delete()
            Toast.makeText(app, "Database upload complete.", Toast.LENGTH_LONG).show()
        }

        private fun onDumpUploadFailed(zipFile: File, app: RWApp, job: RWAsyncJob) {
            zipFile.delete()
            Toast.makeText(app, "Database upload failed.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * This is the single target for forwarded sensor callbacks; each setListener or
     * getOrCreateConnector call replaces it, and while it is null callbacks are dropped.
     */
    private var listener: HardwareListener? = null
    private var connector: HardwareConnector? = null

    override fun onAppReady() {
        // If any trip exists, the latest is marked Complete and the logging service start intent
        // is broadcast; with no trip nothing happens.
        val id = TrouteDao.latestTripId
        if (id != null) {
            TrouteDao.setStatus(id, TrouteStatus.Complete)
            sendBroadcast(RWLoggingService.getStartIntent())
        }
    }

    override fun onPostCreate() {
        MapTileInterceptor.getInstance()?.reloadLoader()
    }

    fun getOrCreateConnector(listener: HardwareListener?): HardwareConnector {
        // The listener is replaced even when the connector already exists, so the latest caller
        // receives the callbacks.
        this.listener = listener
        var conn = connector
        if (conn == null) {
            Features.enable("YOUR_WAHOO_FEATURE_KEY")
            // The app is both the context and the connector's listener, so every hardware event
            // arrives here and is forwarded to the listener field.
            conn = HardwareConnector(this, this)
            connector = conn
        }
        return conn
    }

    // A ride is being recorded while the logging service runs with a ride; its idle backend has none.
    fun isRecording(): Boolean = RWLoggingService.getInstance()?.rideInfo != null

    fun getCurrentLatLng(): LatLng {
        // If there is no last known device location, the account's stored position is used
        // instead.
        return LocationHelper.lastKnownLocation?.let { LatLng(it.latitude, it.longitude) }
            ?: Account.get().latLng
    }

    override fun onCreate() {
        super.onCreate()
        // The day's log files that a "util/logs" push uploads (PendingLogUploadJob).
        Timber.plant(AppLogTree(this))

        // The previous handler is captured before it is replaced so the new handler can chain to
        // it.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        if (defaultHandler != null) {
            Logger2.log("Swizzling default exception handler: ${defaultHandler::class.java.name}")
        }

        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            handleUncaughtException(defaultHandler, thread, ex)
        }
        NetworkMonitor.getInstance()

        // Install a custom Mapbox HttpService
        HttpServiceFactory.setUserDefined(TileHttpService())

        // Make sure the preference is in seconds instead of minutes
        val intervalKey = getString(R.string.pref_live_logging_interval_key)
        val intervalDefault = getString(R.string.pref_live_logging_interval_default)
        // A null or non-numeric value throws here. Values under 30 are taken as minutes: a stored
        // 5 becomes "300", while 45 stays as it is.
        val interval = AppUtils.readStringPrefApp(intervalKey, intervalDefault)!!.toInt()
        if (interval < 30) AppUtils.writeStringPrefApp(intervalKey, (interval * 60).toString())

        // If the user saved the Full photo upload quality, switch it to High
        val uploadQualityKey = getString(R.string.pref_photo_upload_quality_key)
        // Quality is stored as the enum ordinal in string form, so reordering PhotoUploadQuality
        // would change what saved values mean.
        val fullQualityValue = UploadPhotoRequest.PhotoUploadQuality.Full.ordinal.toString()
        val savedQuality = AppUtils.readStringPrefApp(uploadQualityKey, null)

        if (savedQuality == fullQualityValue) {
            AppUtils.writeStringPrefApp(uploadQualityKey, UploadPhotoRequest.PhotoUploadQuality.High.ordinal.toString())
        }

        // Delete the files in the old thumbs directory
        val thumbsDir = File(CacheDirs.getCacheDir(RWAppHelper.instance), "thumbs").takeIf { it.exists() }
        thumbsDir?.listFiles()?.forEach { it.delete() }

        // Notification channels exist only from API 26, so older devices skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            RWNotification.createChannels(this)
        }

        Account.get() // called for its initialization side effect
        ExperienceUpdater().register()

        logDeviceInfo("App Startup")

        // Migrate map type preferences from list index to type name
        val prefs = AppUtils.getSharedPrefs(this)
        // One editor batches the map-type migration and the elevation default, and a single commit
        // writes both.
        val editor = prefs.edit()
        preferenceKeyMap.forEach { (old, new) ->
            val value = prefs.getInt(old, -1)
            // A missing key reads as -1, and any out-of-range index makes getOrNull return null,
            // so nothing is written. A stored 3 writes Terrain's name. The old key is removed
            // either way, so the migration runs only once.
            mapTypes.getOrNull(value)?.let { editor.putString(new, it.name) }
            editor.remove(old)
        }

        // Default to replacing elevations when there's no pressure sensor
        val replaceElevElvKey = getString(R.string.pref_replace_elevations_key)
        // The default is written only when the key is absent, so a value the user already chose is
        // kept.
        if (!prefs.contains(replaceElevElvKey)) {
            editor.putBoolean(replaceElevElvKey, !AppUtils.hasPressureSensor())
        }

        // commit writes synchronously, so the migrated values are on disk before the rest of
        // startup reads preferences.
        editor.commit()

        // Dump the database if requested
        if (prefs.getBoolean("com.evdetor.mobile.settings.DUMP_THE_DATABASE", false)) {
            // Each provider is queried and its cursor closed at once before the export.
            var cursor = contentResolver.query(Authorities.TROUTE_CONTENT_URI, null, null,
                null, null)
            if (cursor != null) cursor.close()
            cursor = contentResolver.query(PhotosContract.contentUri, null, null, null, null)
            if (cursor != null) cursor.close()
            cursor = contentResolver.query(DevicesContract.contentUri, null, null, null, null)
            if (cursor != null) cursor.close()
            // The flag is cleared before exporting, so a failed or crashing export is not retried
            // on the next launch.
            AppUtils.writeBooleanPref(this,
                "com.evdetor.mobile.settings.DUMP_THE_DATABASE", false)

            // If the export returns null, no upload happens. Otherwise the upload runs
            // asynchronously, and its callbacks delete the zip and show a toast.
            BaseDbHelper.exportDatabase()?.let { zipFile ->
                val app = this
                AsyncJobExecutor.getInstance().execute(
                    LogUploadRequest(zipFile)
                        .setSuccessCallback { job -> onDumpUploadSucceeded(zipFile, app, job) }
                        .setErrorCallback { job -> onDumpUploadFailed(zipFile, app, job) }
                )
            }
        }

        TrouteDao.resetSyncedRoutes()

        // doWork is called inline here rather than enqueued, so it finishes before onCreate
        // continues.
        RecoverOrphanTripsJob().doWork()

        // Any exception from the token or tile store setup is swallowed, so map initialization and
        // the rest of startup still run.
        try {
            ResourceOptionsManager.getDefault(this, getString(R.string.mb_token))
                .update(TileStoreModeSetter)
        } catch (ignored: Exception) {
        }

        MapInitializer.initialize(this)

        ExperiencePurgeJob().setTag(RWAuthSync.TAG_AUTH).enqueue()

        // This is the handler's first use in onCreate, so it is built on the main thread's Looper.
        // SurfaceRulesLauncher runs 4000 ms later.
        handler.postDelayedAction(4000, SurfaceRulesLauncher)
    }

    override fun onTerminate() {
        // With no executor instance, the safe call skips the reset before the superclass
        // terminates.
        AsyncJobExecutor.peekInstance()?.reset()
        super.onTerminate()
    }

    override fun configureGson(builder: GsonBuilder) {
        super.configureGson(builder)
        // The adapters are added after the base configuration, so they apply to EditMutation and
        // EditSegment on top of it.
        builder.registerTypeAdapter(EditMutation::class.java, EditMutationAdapter())
        builder.registerTypeAdapter(EditSegment::class.java, EditSegmentAdapter())
    }

    /**
     * MainHandlerFactory is the lazy initializer, so the Handler is created once, on whichever
     * thread first touches it.
     */
    private val handler by lazy(MainHandlerFactory)

    override fun onScanRestart() {
        // This and the callbacks below forward unchanged to the current listener and do nothing
        // when it is null.
        listener?.onScanRestart()
    }

    override fun onDeviceConnected(sensorConnection: SensorConnection) {
        listener?.onDeviceConnected(sensorConnection)
    }

    fun postDelayed(delayMs: Long, r: Runnable) {
        handler.postDelayed(r, delayMs)
    }

    fun post(r: Runnable) {
        handler.post(r)
    }

    fun setListener(listener: HardwareListener?) {
        // This swaps the callback target without creating or touching the connector.
        this.listener = listener
    }

    override fun onFirmwareUpdateRequired(
        sensorConnection: SensorConnection,
        deviceVersion: String,
        newVersion: String
    ) {
        listener?.onFirmwareUpdateRequired(sensorConnection, deviceVersion, newVersion)
    }

    override fun onHardwareStateChanged(
        networkType: NetworkType,
        hardwareConnectorState: HardwareConnectorState
    ) {
        listener?.onHardwareStateChanged(networkType, hardwareConnectorState)
    }

    override fun onDeviceDisconnected(sensorConnection: SensorConnection) {
        listener?.onDeviceDisconnected(sensorConnection)
    }
}
