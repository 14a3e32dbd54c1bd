/*
 * Writes finished trips to Google Fit as biking sessions with one distance data point, and handles
 * the Fit permission and revocation flows. Callers pass trips to publish, which queues them in an
 * unbounded channel drained by a single background coroutine. For each trip, the coroutine checks
 * the publish preference, builds a session insert request, then waits until the success or failure
 * callback resumes it or 30 seconds pass. checkOrGetPermissions starts the permission request and
 * returns a listener that the caller must feed activity results to; a refused request turns
 * publishing off. Both that listener and disconnect toggle a stored disconnect flag.
 */
package com.evdetor.mobile.output

import android.app.Activity
import android.content.Intent
import logging.Logger2
import app.main.RWAppHelper
import app.resources2.AppUtils
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.data.Session
import com.google.android.gms.fitness.request.SessionInsertRequest
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evdetor.mobile.lib.jobs.net.troutes.TripSaveRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import nl.snp.mobile.R
import java.util.concurrent.TimeUnit

class FitPublisher private constructor() {
    companion object {
        /**
         * Request code passed to GoogleSignIn.requestPermissions; resultListener claims only
         * results carrying this value.
         */
        private const val REQUEST_CODE_FIT_SIGN_IN = 8

        private var instance: FitPublisher? = null
        /**
         * Created on the first call and cached, so later calls return the same publisher and share
         * its queue and job.
         */
        fun getInstance(): FitPublisher = instance ?: FitPublisher().also { instance = it }

        /**
         * Both preference keys are resolved from string resources once, when the companion is
         * initialised.
         */
        val publishToFitKey = AppUtils.getString(R.string.pref_publish_to_fit_key)
        val disconnectFitKey = AppUtils.getString(R.string.pref_disconnect_fit_key)
    }

    interface OnActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent): Boolean
    }

    /**
     * With unlimited capacity, send does not wait for room, so the runBlocking in publish does not
     * hold the caller while earlier trips are still uploading.
     */
    private val pendingQueue = Channel<TripSaveRequest>(Channel.UNLIMITED)
    /**
     * The consumer coroutine draining pendingQueue; publish replaces it when it is null or no
     * longer active.
     */
    private var publishJob: Job? = null

    private val context get() = RWAppHelper.instance

    /**
     * Write access to activity segments and distance deltas; the same options drive account
     * lookup, the permission check and request, and revocation.
     */
    private val fitnessOptions = FitnessOptions.builder()
            .addDataType(DataType.TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_WRITE)
            .addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_WRITE).build()

    /**
     * Fallback for isPublishEnabled when no choice is stored under publishToFitKey.
     */
    private val publishToFitDefault = context.resources.getBoolean(R.bool.pref_publish_to_fit_default)

    /**
     * Set when a permission request starts and cleared once its result reaches resultListener.
     */
    private var requestingPermissions = false

    private val resultListener = object : OnActivityResultListener {
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent): Boolean {
            // Returns true only for the Fit sign-in request code, telling the caller the result
            // was handled here; any other code returns false.
            return when (requestCode) {
                REQUEST_CODE_FIT_SIGN_IN -> {
                    if (resultCode == Activity.RESULT_OK) {
                        Logger2.d("Google Fit permissions flow succeeded")
                    } else {
                        Logger2.d("Google Fit permissions flow failed ($resultCode) - disabling")
                        // A cancelled or refused request switches publishing off, so innerPublish
                        // skips queued trips from then on.
                        savePublishPref(false)
                    }
                    // Runs after success and failure alike, e.g. a stored 0 becomes 1.
                    toggleDisconnectFlag()
                    requestingPermissions = false
                    true
                }
                else -> false
            }
        }
    }

    // Toggles the stored disconnect flag between 0 and 1.
    private fun toggleDisconnectFlag() {
        val keyName = disconnectFitKey
        AppUtils.writeIntPrefApp(keyName, if (AppUtils.readIntPrefApp(keyName, 0) == 0) 1 else 0)
    }

    private suspend fun innerPublish(request: TripSaveRequest) {
        // The preference is read per trip, so turning publishing off also skips trips that were
        // already queued.
        if (!isPublishEnabled())
            return
        val account = getAccount()

        val dataSource = DataSource.Builder()
                .setAppPackageName(context.packageName)
                .setDataType(DataType.TYPE_DISTANCE_DELTA)
                .setStreamName("Trackline Fit Publisher - Distance")
                .setType(DataSource.TYPE_RAW)
                .build()

        // One point covers the whole trip, from firstStamp to lastStamp in milliseconds, carrying
        // lastDist as the distance.
        val dataPoint = DataPoint.builder(dataSource)
                .setTimeInterval(request.body.firstStamp, request.body.lastStamp, TimeUnit.MILLISECONDS)
                .setField(Field.FIELD_DISTANCE, request.body.lastDist.toFloat())
                .build()

        val dataSet = DataSet.builder(dataSource)
                .add(dataPoint)
                .build()

        // Session times are raised to at least 1 ms, so a stamp of 0 or below becomes 1; the data
        // point interval above is not adjusted. A null name becomes an empty string.
        val fitnessSession = Session.Builder()
                .setStartTime(request.body.firstStamp.coerceAtLeast(1), TimeUnit.MILLISECONDS)
                .setEndTime(request.body.lastStamp.coerceAtLeast(1), TimeUnit.MILLISECONDS)
                .setActivity("biking")
                .setName(request.uploadInfo.name.newOrOld ?: "")
                .build()

        val insertRequest = SessionInsertRequest.Builder()
                .setSession(fitnessSession)
                .addDataSet(dataSet)
                .build()

        // If neither callback fires within 30 000 ms, the wait is cancelled and a
        // TimeoutCancellationException reaches the catch in publish, which logs it and moves on to
        // the next trip.
        withTimeout(30_000) {
            // Suspends until PublishSuccessCallback resumes it, or until PublishFailureCallback
            // resumes it with the insert's exception.
            suspendCancellableCoroutine<Unit> { cont ->
                Fitness.getSessionsClient(context, account).run {
                    insertSession(insertRequest)
                            .addOnSuccessListener(PublishSuccessCallback(request, cont))
                            .addOnFailureListener(PublishFailureCallback(cont))
                }
            }
        }
    }

    fun publish(request: TripSaveRequest) {
        // Starts a consumer only when none is running, so trips are uploaded one at a time, in the
        // order they were sent.
        if (publishJob == null || !publishJob!!.isActive) {
            publishJob = context.getAppScope().launch(Dispatchers.IO) {
                // NOTE: This loop will block until the job is cancelled
                for (trip in pendingQueue) {
                    Logger2.d("FitPublisher.publish: ${trip.trip} ${trip.trip?.name}")
                    // Failures are caught per trip, so one failed insert does not end the loop.
                    try {
                        innerPublish(trip)
                    } catch (ex: Exception) {
                        Logger2.w(ex, "FitPublisher.publish: Failed to publish ${trip.trip} ${trip.trip?.name}")
                        FirebaseCrashlytics.getInstance().recordException(ex)
                    }
                }
            }
        }
        // The request is enqueued after the job check; a consumer that has not started yet still
        // finds it waiting in the channel.
        runBlocking { pendingQueue.send(request) }
    }

    /**
     * Returns resultListener when a request was started, and the caller must pass the activity
     * result to it; returns null when the account already holds the Fit permissions.
     */
    fun checkOrGetPermissions(activity: Activity): OnActivityResultListener? {
        return if (!hasPermissions()) {
            Logger2.d("checkOrGetPermissions: Requesting google fit permissions")

            requestingPermissions = true
            GoogleSignIn.requestPermissions(
                    activity, REQUEST_CODE_FIT_SIGN_IN, getAccount(), fitnessOptions)

            resultListener
        } else {
            Logger2.d("checkOrGetPermissions: Already have google fit permissions")
            null
        }
    }

    /**
     * Revokes the Fit grant for fitnessOptions; the disconnect flag is toggled whether revocation
     * succeeds or fails.
     */
    fun disconnect() {
        val foBuilder = GoogleSignInOptions.Builder()
                .addExtension(fitnessOptions)
                .build()

        // Get the GoogleSignInClient for these options.
        val client = GoogleSignIn.getClient(context, foBuilder)
        client.revokeAccess()
                .addOnSuccessListener {
                    Logger2.d("Revoked access for google fit")
                    toggleDisconnectFlag()
                }
                .addOnFailureListener {
                    Logger2.w("Failed to revoke access for google fit: ${it.message}")
                    toggleDisconnectFlag()
                }
    }

    /**
     * Account used for the permission check, for the permission request, and as the client account
     * for session inserts.
     */
    private fun getAccount(): GoogleSignInAccount =
            GoogleSignIn.getAccountForExtension(context, fitnessOptions)

    private fun isPublishEnabled(): Boolean = AppUtils.getBooleanPref(publishToFitKey, publishToFitDefault)

    private fun hasFitPermissions(account: GoogleSignInAccount): Boolean = GoogleSignIn.hasPermissions(account, fitnessOptions)

    private fun savePublishPref(newValue: Boolean) {
        AppUtils.writeBooleanPref(context, publishToFitKey, newValue)
    }

    /**
     * checkOrGetPermissions uses this to decide whether a permission request is needed.
     */
    fun hasPermissions() = hasFitPermissions(getAccount())
}
