/*
 * Screen that loads one experience's description, lets the user download its package through a
 * bound background service, unpacks it and then opens the home screen. onStart asks DataSync for
 * the experience unless one is already held or requested. The result passes through
 * onResponseLoaded into checkExperience, which installs, closes the screen or unpacks. A State
 * value drives what the view shows through renderState, and it is saved by ordinal together with
 * the response as JSON so both survive recreation. Download progress and completion arrive through
 * progressListener once the service connects, and a finished download goes back through
 * checkExperience.
 */
package com.evdetor.mobile.activity.experiences

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.evdetor.mobile.activity.BaseHomeActivity
import com.evdetor.mobile.activity.RWAppCompatActivity
import com.evdetor.mobile.core.async.AsyncRequestHandler
import com.evdetor.mobile.core.async.jobs.RWAsyncJob
import com.evdetor.mobile.core.model.RWConvert
import com.evdetor.mobile.dialog_fragment.SimpleAlertDialogFragment
import com.evdetor.mobile.lib.model.api.RWGson
import com.evdetor.mobile.lib.model.experiences.Experience
import com.evdetor.mobile.lib.model.experiences.ExperiencePackage
import com.evdetor.mobile.lib.model.experiences.ExperienceResponse
import com.evdetor.mobile.lib.util.CacheDirs
import com.evdetor.mobile.service.RequestWithProgressService
import app.ui.binding.ActivityInstallExperienceBinding
import app.download.FileDownloadJob
import app.ui.ImageLoader
import app.resources2.AppUtils
import kotlin.LazyThreadSafetyMode
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import logging.Logger2
import ui.logo.LogoLoader
import nl.snp.mobile.R
import data.experience.ExperienceRequest

/**
 * The activity is its own ServiceConnection, so bindService and unbindService both pass this.
 */
class InstallExperienceActivity : RWAppCompatActivity(), ServiceConnection {
    /**
     * Inflated on first access, which is setContentView in onCreate; later reads reuse the same
     * binding.
     */
    private val binding: ActivityInstallExperienceBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityInstallExperienceBinding.inflate(layoutInflater)
    }

    /**
     * Each value has one view setup in renderState. Values are saved by ordinal, so reordering
     * them changes what a restored bundle means.
     */
    enum class State {
        EMPTY,
        LOADING,
        READY,
        NO_SPACE,
        DOWNLOADING,
        COMPLETE,
        UNPACKING_FAILED,
        DOWNLOAD_ERROR,
    }

    private val dataSync: InstallExperienceActivity.DataSync = DataSync()
    /**
     * Holds both the experience and its package; the two getters below read from it and are null
     * until a response is loaded or restored.
     */
    private var response: ExperienceResponse? = null
    private val experience: Experience?
        get() = response?.experience
    private val experiencePackage: ExperiencePackage?
        get() = response?.pack

    private var state: State = State.EMPTY

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; onDownloadClicked does
     * nothing while it is null.
     */
    private var downloadService: RequestWithProgressService.SyncBinder? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        LogoLoader.bindLogo(binding.background, binding.logo, binding.icon)

        if (savedInstanceState != null) {
            // The response is restored before the state, so that READY and NO_SPACE can read the
            // package size when they render.
            setResponse(RWGson.gson.fromJson(savedInstanceState.getString("response"), ExperienceResponse::class.java))
            setState(State.values()[savedInstanceState.getInt("state")])
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        response?.let {
            outState.putString("response", RWGson.gson.toJson(it))
        }
        outState.putInt("state", state.ordinal)
    }

    override fun onStart() {
        super.onStart()
        dataSync.register(InstallExperienceActivity::class.java.name)
        // Skips the load when a restored experience exists or a request is already pending, so
        // recreating the screen does not start a second request.
        if (experience == null && !dataSync.hasRequests()) {
            startLoadExperience()
        }
        binding.download.setOnClickListener(this::onDownloadClicked)
        // The service is started as well as bound, so unbinding in onStop does not by itself end a
        // running download.
        bindDownloadService()
        // Runs on every start, so an experience that is already complete, current and active is
        // installed at once.
        checkExperience()
    }

    override fun onStop() {
        super.onStop()
        dataSync.unRegister(this)
        binding.download.setOnClickListener(null)
        unbindDownloadService()
    }

    private fun setState(state: State) {
        this.state = state
        renderState(state)
    }

    /**
     * Only changes views. EMPTY and LOADING look the same, and COMPLETE leaves the download
     * button's visibility as it was.
     */
    private fun renderState(state: State) {
        when (state) {
            State.EMPTY -> {
                binding.download.visibility = View.GONE
                binding.progressContainer.visibility = View.GONE
            }
            State.LOADING -> {
                binding.download.visibility = View.GONE
                binding.progressContainer.visibility = View.GONE
            }
            State.READY -> {
                // A missing package is shown as 0 bytes converted to MB.
                binding.status.text = getString(R.string.download_ready, RWConvert.bytesToMB(experiencePackage?.package_file_size ?: 0L))
                binding.download.isEnabled = true
                binding.download.visibility = View.VISIBLE
                binding.progressContainer.visibility = View.GONE
            }
            State.NO_SPACE -> {
                binding.status.text = getString(R.string.not_enough_room, RWConvert.bytesToMB(experiencePackage?.package_file_size ?: 0L), RWConvert.bytesToMB(CacheDirs.getOfflineAvailableBytes(this)))
                binding.download.isEnabled = false
                binding.download.visibility = View.VISIBLE
                binding.progressContainer.visibility = View.GONE
            }
            State.DOWNLOADING -> {
                binding.status.setText(R.string.downloading_experience)
                binding.progressContainer.visibility = View.VISIBLE
                binding.download.visibility = View.GONE
            }
            State.COMPLETE -> {
                binding.status.setText(R.string.download_complete_load)
                binding.progressContainer.visibility = View.GONE
            }
            State.UNPACKING_FAILED -> {
                binding.status.setText(R.string.unpack_failed)
                binding.download.isEnabled = true
                binding.download.visibility = View.VISIBLE
                binding.progressContainer.visibility = View.GONE
            }
            State.DOWNLOAD_ERROR -> {
                binding.status.setText(R.string.network_error)
                binding.download.isEnabled = true
                binding.download.visibility = View.VISIBLE
                binding.progressContainer.visibility = View.GONE
            }
        }
    }

    private fun startLoadExperience() {
        setState(State.LOADING)

        showProgress()
        val experience_id = this.getExperienceId()
        // A cached response is reused only when its id matches the requested one; otherwise null
        // is passed and the request starts fresh.
        val response = Experience.currentResponse.takeIf {
            Experience.currentId() == this.getExperienceId()
        }

        dataSync.doRequest(ExperienceRequest(experience_id, response))
    }

    /**
     * Sets the state, installs and starts the home screen, in that order. It does not finish this
     * activity.
     */
    private fun completeInstall() {
        setState(State.COMPLETE)
        response?.experience?.install()

        BaseHomeActivity.start(this)
    }

    /**
     * Complete, current and active leads to install; inactive leads to a toast and closing the
     * screen; otherwise the package is unpacked only if the experience accepts it as valid.
     * Nothing happens while no response is held.
     */
    private fun checkExperience() {
        experience?.let { exp ->
            if (exp.complete && !exp.outdated && exp.active) {
                completeInstall()
            } else if (!exp.active) {
                Toast.makeText(this, R.string.exp_unavailable, Toast.LENGTH_LONG).show()
                finish()
            } else {
                experiencePackage?.let { pack ->
                    if (exp.valid(pack)) {
                        startUnpack()
                    }
                }
            }
        }
    }

    private fun bindDownloadService() {
        val intent = AppUtils.newActivityIntent(RequestWithProgressService::class.java)
        startService(intent)
        bindService(intent, this, Context.BIND_AUTO_CREATE)
    }

    private fun unbindDownloadService() {
        // Detaches the progress listener under the same key used in register before unbinding.
        downloadService?.unregister("InstallExperienceLongProcesses")
        unbindService(this)
    }

    private fun onResponseLoaded(response: ExperienceResponse) {
        hideProgress()
        setResponse(response)
        this.checkExperience()

        // checkExperience may already have moved the state past LOADING, for example to COMPLETE.
        // Only a still-loading screen picks between READY and NO_SPACE. For example, a 500 MB
        // package with 400 MB free gives NO_SPACE, and equal sizes also give NO_SPACE because of
        // >=.
        if (state == State.LOADING) {
            val pack = experiencePackage
            if (pack != null && pack.package_file_size >= CacheDirs.getOfflineAvailableBytes(this)) {
                setState(State.NO_SPACE)
            } else {
                setState(State.READY)
            }
        }
    }

    private fun getExperienceId(): String {
        // Uses the second path segment, so a path like /experience/abc gives "abc". No data or
        // fewer than two segments falls back to the canned id.
        return intent.data?.pathSegments?.let {
            if (it.count() > 1) it else null
        }?.let {
            it[1]
        } ?: getString(R.string.canned_experience_id)
    }

    private fun startUnpack() {
        response?.let { response ->
            setState(State.COMPLETE)

            lifecycleScope.launch {
                val success = response.experience.unpack()
                if (!success) {
                    setState(State.UNPACKING_FAILED)
                    val msg = getString(R.string.exp_bad_package)
                    showError(msg)
                    return@launch
                }

                Experience.saveResponse(response)
                delay(2000L)
                launch(Dispatchers.Main) {
                    completeInstall()
                }
            }
        }
    }

    private fun showExperienceDetails(experience: Experience) {
        binding.title.text = experience.name
        ImageLoader.loadUrl(experience.logo).into(binding.icon)
    }

    /**
     * Needs an experience, a package and a connected service; if any is missing the click is
     * ignored. The job is keyed the same way as register, unregister and hasRequests.
     */
    private fun onDownloadClicked(view: View) {
        experience?.let { exp ->
            experiencePackage?.let { pack ->
                downloadService?.let { dl ->
                    setState(State.DOWNLOADING)
                    dl.submitJob("InstallExperienceLongProcesses", exp.makeDownloadRequest(pack))
                }
            }
        }
    }

    private fun setResponse(value: ExperienceResponse?) {
        response = value
        // Title and icon change only for a non-null response; passing null clears the field but
        // leaves the old details on screen.
        value?.let { rsp ->
            this.showExperienceDetails(rsp.experience)
        }
    }

    ////////////////////////////////////////
    // Service connectivity
    ////////////////////////////////////////

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        // The cast assumes the bound service returns a SyncBinder.
        val dl = binder as RequestWithProgressService.SyncBinder
        downloadService = dl

        // The notification title is fixed when the connection is made, so if no response is loaded
        // yet it reads "Downloading experience".
        val title = "Downloading ${experience?.name ?: "experience"}"
        dl.register("InstallExperienceLongProcesses", progressListener, RequestWithProgressService.RWPConfig(title, "Download complete", intent))

        // Reconnecting while jobs under this key are still pending puts the screen back into
        // DOWNLOADING, for example after recreation.
        if (dl.hasRequests("InstallExperienceLongProcesses")) { setState(State.DOWNLOADING) }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        downloadService = null
    }

    ////////////////////////////////////////
    // Handle async events
    ////////////////////////////////////////

    private inner class DataSync : AsyncRequestHandler() {
        override fun onRequestError(job: RWAsyncJob) {
            Logger2.log("Request failed: ${job.javaClass.simpleName}")
            // A job with no error text produces a dialog with an empty message.
            showError(job.error ?: "")
        }

        fun onRequestOk(request: ExperienceRequest) {
            Logger2.log("Succeeded in loading experience")
            hideProgress()
            // A successful request without a response is only logged, so the state stays LOADING.
            val rsp = request.response
            if (rsp != null) {
                onResponseLoaded(rsp)
            } else {
                Logger2.log("Received empty response")
            }
        }
    }

    override fun showError(message: String) {
        Logger2.log("onError: $message")
        hideProgress()
        // The fixed tag names the dialog in the fragment manager, and the progress indicator is
        // hidden before it appears.
        SimpleAlertDialogFragment.newFromStrings(null, message, getString(android.R.string.ok)).show(supportFragmentManager, "InstallExperienceActivity.error")
    }

    ////////////////////////////////////////
    // Background processes
    ////////////////////////////////////////

    private val progressListener: RequestWithProgressService.SyncClient = object : RequestWithProgressService.SyncClient {
        override fun onProgress(progress: Int, total: Int) {
            // Example: progress 25 of total 200 gives 0.125. With a max of 1000 the bar is set to
            // 125, and 12.5 rounds to a text of "13%".
            val fraction = progress.toFloat() / total
            binding.progress.progress = (binding.progress.max * fraction).toInt()
            val percent = (fraction * 100).roundToLong()
            binding.progressText.text = "$percent%"
        }

        override fun onComplete(job: RWAsyncJob, error: Boolean) {
            // Only download jobs count. On success, checkExperience validates the package and
            // unpacks it; on failure the button returns under DOWNLOAD_ERROR.
            if (job.javaClass == FileDownloadJob::class.java) {
                if (!error) {
                    checkExperience()
                } else {
                    setState(State.DOWNLOAD_ERROR)
                }
            }
        }
    }

    companion object {
    }
}
