/*
 * Manages one offline experience package: a zip is downloaded to a cache path, checked against its
 * expected size, unpacked into a per-id storage directory, and installed. The unpacked
 * details.json manifest holds the parsed ExperienceResponse. The companion keeps the installed
 * response in memory. It loads that response from an id stored in a string preference, install
 * writes that preference, and deactivate clears it. Marker files in the storage directory record
 * extra state: OUTDATED_MARKER when a server check finds a different package id, and PURGE_MARKER
 * holding a purge date. The expected order is makeDownloadRequest, valid, unpack, install.
 */
package com.evdetor.mobile.lib.model.experiences

import android.net.Uri
import app.download.FileDownloadJob
import kotlin.io.resolve
import app.main.RWAppHelper
import app.resources2.AppUtils
import nl.snp.mobile.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.api.RWGson
import com.evdetor.mobile.lib.util.CacheDirs
import com.evdetor.mobile.lib.util.unpackZipfile
import data.experience.ExperienceRequest
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.util.Date
import java.util.concurrent.TimeUnit

class Experience(val id: String,
                 val club_id: String,
                 val name: String,
                 val starts_on: Date?,
                 val ends_on: Date?,
                 val location: String,
                 val active: Boolean,
                 val created_at: Date,
                 val updated_at: Date,
                 val description: String,
                 var logo: String?,
                 var cover: String?
) {
    companion object {
        /**
         * Shared state behind active, current and currentPackId; null means no experience is
         * active.
         */
        var currentResponse: ExperienceResponse? = null

        /**
         * Runs setup on first use of the companion, so the stored id is loaded before any member
         * is read.
         */
        init {
            setup()
        }

        /**
         * If the stored id has a manifest that parses, it becomes current. Without an account,
         * each Android setting of the club is injected into one editor, and all are applied
         * together. onPostCreate runs whether or not anything loaded.
         */
        fun setup() {
            val context = RWAppHelper.instance

            currentResponse = AppUtils.readStringPref(context, "com.evdetor.mobile.settings.CURRENT_PACKAGE", null)
                                      ?.let { load(it) }
                                      ?.also { er ->
                                          if (!Account.get().hasAccount) {
                                              val editor = AppUtils.getSharedPrefs(RWAppHelper.instance).edit()

                                              er.club?.app_details?.settings_android?.forEach {
                                                  it.inject(editor)
                                              }

                                              editor.apply()
                                          }
                                      }

            context.onPostCreate()
        }

        /**
         * Returns null when the manifest is missing or empty, or when parsing throws; a parse
         * failure is reported to Crashlytics, not rethrown.
         */
        fun load(id: String): ExperienceResponse? {
            return id.let { makeManifest(id) }
                .takeIf { it.length() > 0 }
                ?.let { manifest ->
                    try {
                        manifest.reader().use { RWGson.gson.fromJson(it, ExperienceResponse::class.java) }
                    } catch (e: Exception) {
                        FirebaseCrashlytics.getInstance().recordException(Exception("Unable to load experience", e))
                        null
                    }
                }
        }

        /**
         * Writes through the TypeToken type into the same manifest that load reads back.
         */
        fun saveResponse(er: ExperienceResponse) {
            er.experience.manifest.writer().use {
                RWGson.gson.toJson(er, ExperienceResponseType().type, it)
            }
        }

        /**
         * For id "42", the zip is offline/experiences/42.zip, beside the directory it unpacks
         * into.
         */
        private fun makeDestination(id: String) = makeExperiencesDestination().resolve("$id.zip")
        /**
         * For id "42", this resolves to offline/experiences/42/experiences/42/details.json.
         */
        private fun makeManifest(id: String) = makeStorageLocation(id).resolve("experiences/$id/details.json")

        fun active() = (currentResponse != null)

        fun currentId() = current?.id
        /**
         * Empty string when there is no response or no pack.
         */
        val currentPackId: String get() = currentResponse?.pack?.id ?: ""

        /**
         * Null when no experience is active or the named file does not exist under its storage
         * directory.
         */
        fun get(name: String) = current?.let { File(it.storageLocation, name) }?.takeIf { it.exists() }

        val current get() = currentResponse?.experience

        fun makeExperiencesDestination() = CacheDirs.getOfflineDir(RWAppHelper.instance).resolve("experiences")
        fun makeStorageLocation(id: String) = makeExperiencesDestination().resolve(id)

        fun deactivate() {
            AppUtils.writeStringPref(RWAppHelper.instance, "com.evdetor.mobile.settings.CURRENT_PACKAGE", null)
            currentResponse = null

            RWAppHelper.instance.let {
                // onAppReady runs only when this resource flag is set; onPostCreate always runs.
                if (it.resources.getBoolean(R.bool.exp_exit_end_nav)) it.onAppReady()
                it.onPostCreate()
            }
        }
    }

    /**
     * Empty strings, null start and end dates, and the current time for created_at and updated_at.
     */
    constructor() : this("", "", "", null, null, "", false, Date(), Date(), "", null, null)

    // The file delegates are transient: saveResponse writes this object with Gson, which would follow each Lazy.
    @delegate:Transient val manifest: File by lazy { makeManifest(id) }

    @delegate:Transient private val destination: File by lazy { makeDestination(id) }
    /**
     * The mere existence of this file is the flag read by outdated.
     */
    @delegate:Transient private val outdatedFile: File by lazy { File(makeStorageLocation(id), "OUTDATED_MARKER") }

    val exitUri: Uri get() = Uri.parse("rwgpsx://evdetor.com/experiences/${id}/pages/expired.html")
    val uri: Uri get() = Uri.parse("rwgps://app/experiences/${id}/home")

    @delegate:Transient val storageLocation: File by lazy { makeStorageLocation(id) }

    /**
     * True only when unzipping destination into storageLocation succeeds; failures go to
     * Crashlytics.
     */
    suspend fun unpack(): Boolean {
        return unpackZipfile(destination, storageLocation).onFailure {
            FirebaseCrashlytics.getInstance().recordException(it)
        }.isSuccess
    }

    fun makeDownloadRequest(pack: ExperiencePackage): FileDownloadJob {
        return FileDownloadJob(pack.package_url, destination)
    }

    /**
     * Accepts the download only when the zip's byte length equals the declared package_file_size.
     */
    fun valid(pack: ExperiencePackage) = (destination.length() == pack.package_file_size)

    /**
     * Must follow unpack, because setup can make this id current only if details.json already
     * exists. After that, the zip and the outdated marker are removed.
     */
    fun install() {
        AppUtils.writeStringPref(RWAppHelper.instance, "com.evdetor.mobile.settings.CURRENT_PACKAGE", id)
        setup()
        destination.delete()
        outdatedFile.delete()
    }

    /**
     * Skipped once outdated. Otherwise it sends the local manifest and saves any returned
     * response. The callback receives the response, or null when the completed job is not an
     * ExperienceRequest.
     */
    fun checkForUpdates(l: ((ExperienceResponse?) -> Unit)?) {
        if (!outdated) {
            val manifest = makeManifest(id).reader().use { RWGson.gson.fromJson(it, ExperienceResponse::class.java) }

            val pId = manifest?.pack?.id

            if (manifest != null && pId != null) {
                ExperienceRequest(id, manifest).setTag("Experience.checkForUpdates")
                    .setSuccessCallback { j ->
                        j.let{ j as? ExperienceRequest }
                            ?.let{ req ->
                                req.pack?.also { pack ->
                                    req.response?.let { saveResponse(it) }
                                    // Local pack "p1" and server pack "p2" create the marker, so
                                    // later checks are skipped.
                                    if (pack.id != pId) outdatedFile.createNewFile()
                                }

                                l?.invoke(req.response)
                            } ?: l?.invoke(null)
                    }.enqueue()
            }
        }
    }

    /**
     * True once a non-empty manifest exists, for example after unpack.
     */
    val complete: Boolean
        get() = makeManifest(id).length() > 0

    val outdated: Boolean
        get() = outdatedFile.exists()

    @delegate:Transient private val purgeFile: File by lazy { File(makeStorageLocation(id), "PURGE_MARKER") }

    /**
     * True only when the marker exists and its stored date is not after now.
     */
    var purge: Boolean
        get() = purgeFile.exists() && FileReader(purgeFile).use { RWGson.gson.fromJson(it, Date::class.java) } <= Date()
        set(purge) {
            if (purge) {
                if (!purgeFile.exists()) {
                    // Written only if no marker exists yet, so setting true again does not push
                    // the seven-day deadline back.
                    val purgeOn = Date(Date().time + TimeUnit.DAYS.toMillis(7))

                    FileWriter(purgeFile).use { RWGson.gson.toJson(purgeOn, it) }
                }
            } else {
                // Setting false removes the marker, so the getter returns false.
                purgeFile.delete()
            }
        }
}
