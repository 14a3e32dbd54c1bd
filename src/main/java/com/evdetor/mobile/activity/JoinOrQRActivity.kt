/*
 * Lets the user join by typing a code, scanning a QR code or opening a deep link. Each path
 * reaches submitCode, which shows progress and sends an AppCodeRequest through dataSyncListener.
 * Success opens the returned URI and finishes the activity; failure shows error views. The
 * listener is registered in onStart and unregistered in onStop. cameraSource and restartOnStart
 * decide whether onStart restarts the scanner, and scanHandled keeps one scanned code from being
 * submitted more than once.
 */
package com.evdetor.mobile.activity

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Vibrator
import android.text.InputFilter
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.core.net.toUri
import app.ui.binding.ActivityJoinQrBinding
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.MultiProcessor
import com.google.android.gms.vision.Tracker
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.evdetor.mobile.actions.Action
import com.evdetor.mobile.core.async.AsyncRequestHandler
import com.evdetor.mobile.dialog_fragment.SimpleAlertDialogFragment
import com.evdetor.mobile.lib.util.observe
import com.evdetor.mobile.lib.util.postDelayedAction
import base.AppDispatchers
import app.resources2.AppUtils
import app.jobs.net.AppCodeRequest
import logging.Logger2
import ui.logo.LogoLoader
import nl.snp.mobile.R
import app.permission.CameraPermissionAction

class JoinOrQRActivity : RWAppCompatActivity() {
    private lateinit var binding: ActivityJoinQrBinding
    /**
     * Non-null once startScanner has built a source; onStart and onSaveInstanceState use that to
     * decide whether scanning resumes.
     */
    private var cameraSource: CameraSource? = null
    private var restartOnStart = false
    private val handler = Handler()
    /**
     * Set when a scanned code is submitted so repeated detections are ignored; onRequestError
     * clears it 500 ms later so scanning can retry.
     */
    private var scanHandled = false
    private val vibrator by lazy {
        getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }

    private val dataSyncListener = object : AsyncRequestHandler() {
        fun onRequestError(request: AppCodeRequest) {
            hideProgress()
            // A connection error gets a dialog; other failures show the inline error views only
            // while the dispatcher is not offline.
            if (request.connectionError) {
                SimpleAlertDialogFragment.FACTORY.newFromResources(
                    R.string.code_no_network, R.string.code_no_network_long, android.R.string.ok
                ).show(supportFragmentManager, "JoinOrQRActivity.noNetwork")
            } else if (!AppDispatchers.instance.isOffline()) {
                binding.errorForm.visibility = View.VISIBLE
                binding.errorScan.visibility = View.VISIBLE
            }
            handler.postDelayedAction(500) {
                scanHandled = false
            }
        }

        fun onRequestOk(request: AppCodeRequest) {
            hideProgress()
            openUri(request.getAppCodeUri())
        }
    }

    private fun submitCode(code: String) {
        showProgress()
        dataSyncListener.doRequest(AppCodeRequest(code))
    }

    private fun submitEnteredCode() {
        binding.errorForm.visibility = View.GONE
        submitCode(binding.code.text.toString())
    }

    private val barcodeProcessorFactory = MultiProcessor.Factory<Barcode> { BarcodeResultListener() }

    private inner class BarcodeResultListener : Tracker<Barcode>() {
        /**
         * Detections arrive from the barcode pipeline; handler.post moves the work onto the thread
         * that built the activity before any view is touched.
         */
        override fun onNewItem(barcodeStation: Int, barcode: Barcode) {
            handler.post {
                if (scanHandled) return@post
                binding.errorScan.visibility = View.INVISIBLE

                vibrator.vibrate(25)

                // handle by code or uri...
                val uri = barcode.rawValue.toUri()?.takeIf { u -> "routes.example" == u.host || "rwgps" == u.scheme }

                when {
                    uri == null ->
                        binding.errorScan.visibility = View.VISIBLE

                    // A join code is the last path segment, so a URI whose path is /code/ABC123
                    // submits "ABC123".
                    uri.pathSegments.getOrNull(0) == "code" || uri.host == "app_code" -> {
                        uri.lastPathSegment?.let {
                            scanHandled = true
                            submitCode(uri.lastPathSegment!!)
                        } ?: run {
                            binding.errorScan.visibility = View.VISIBLE
                        }
                    }

                    else -> openUri(uri.toString())
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun startScanner() {
        // Without permission, the permission action is started and the observer in onCreate calls
        // this method again once it reports ActiveJobs.
        if (!CameraPermissionAction.isAllGranted) {
            CameraPermissionAction(getActionHost(), R.string.camera_permission_qr).start()
            return
        }

        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.hideSoftInputFromWindow(binding.code.windowToken, 0)

        val detector = BarcodeDetector.Builder(this)
            .build()
            .apply {
                setProcessor(MultiProcessor.Builder(barcodeProcessorFactory).build())
            }

        // The preview size is read from the form's current size, before the form is hidden below.
        cameraSource = CameraSource.Builder(this, detector)
            .setAutoFocusEnabled(true)
            .setFacing(CameraSource.CAMERA_FACING_BACK)
            .setRequestedPreviewSize(binding.form.width, binding.form.height)
            .build()

        binding.form.visibility = View.GONE
        binding.overlay.visibility = View.VISIBLE

        try {
            binding.surface.start(cameraSource)
        } catch (e: RuntimeException) {
            binding.form.visibility = View.VISIBLE
            binding.overlay.visibility = View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityJoinQrBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val blur = resources.getBoolean(R.bool.exp_code_blur)
        LogoLoader.bindLogo(
            binding.background,
            binding.logo,
            null,
            LogoLoader.ResourceSource(R.drawable.qr_back),
            LogoLoader.ResourceSource(R.drawable.join_logo),
            blur
        )
        binding.logoFooter.setImageResource(R.drawable.join_logo_footer)

        binding.code.setOnEditorActionListener { _, actionId: Int, _: KeyEvent? ->
            when (actionId) {
                EditorInfo.IME_ACTION_GO -> {
                    submitEnteredCode()
                    true
                }
                else -> false
            }
        }
        // Adds to the existing filters, so typed codes are upper-cased without dropping earlier
        // filters.
        binding.code.filters = binding.code.filters.plus(InputFilter.AllCaps())

        binding.submit.setOnClickListener { submitEnteredCode() }
        binding.scan.setOnClickListener { startScanner() }

        binding.cancel.setOnClickListener { onBackPressed() }
        // When this activity is the task root, the cancel button is hidden.
        if (isTaskRoot) {
            binding.cancel.visibility = View.GONE
        }

        getActionHost().getActionEvents().observe(this) { res ->
            if (res.action is CameraPermissionAction) {
                if (res is Action.HandleResult.ActiveJobs) {
                    startScanner()
                }
            }
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        // Restores the flag written by onSaveInstanceState so onStart restarts scanning after
        // recreation.
        restartOnStart = savedInstanceState.getBoolean("restartOnStart")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The key is written only while a camera source exists.
        if (null != cameraSource) {
            outState.putBoolean("restartOnStart", true)
        }
    }

    override fun onStart() {
        super.onStart()

        dataSyncListener.register(TAG)
        // A deep link with at least two path segments carries a code in its last segment, so
        // /join/ABC submits "ABC". The manual entry and scan views are hidden, and the early
        // return keeps the scanner from starting.
        if (null != intent.data?.takeIf { u -> u.pathSegments.size > 1 }) {
            intent.data!!.lastPathSegment?.let {
                binding.code.visibility = View.GONE
                binding.scan.visibility = View.GONE
                submitCode(it)
                return
            }
        }
        if (null != cameraSource || restartOnStart) {
            startScanner()
        }
    }

    override fun onStop() {
        val view = binding.surface
        view?.stop()
        view?.release()
        // Unregistering here pairs with register in onStart, so request results are not delivered
        // while the activity is stopped.
        dataSyncListener.unRegister(this)
        super.onStop()
    }

    private fun openUri(uri: String?) {
        uri?.let { u ->
            u.toUri()?.let { uri ->
                try {
                    // The camera is released and the activity finished only after startActivity
                    // succeeds. On failure the error is logged and this screen stays open.
                    startActivity(AppUtils.newUriViewIntent(uri))
                    cameraSource?.release()
                    finish()
                } catch (e: Exception) {
                    Logger2.error(e, "go: failed")
                }
            }
        }
    }

    companion object {
        private val TAG = JoinOrQRActivity::class.java.name
    }
}
