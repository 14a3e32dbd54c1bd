/*
 * Lets the user share a troute either as a text link or as a rendered image card, with map and
 * photo tabs and an optional photo chooser shown over the screen. The troute comes from the launch
 * intent and goes to ShareCardViewModel, whose troute, card and photoEnabled values are observed
 * to redraw the UI. Tabs and the chooser push choices back through setPhotoEnabled and
 * selectPhoto. Both share buttons set viewModel.shareState before leaving for the share sheet, and
 * onResume reads that state, resets it to NonePending and finishes when the share counts as done.
 */
package com.evdetor.mobile.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.activity.viewModels
import androidx.core.content.FileProvider
import androidx.core.view.isVisible
import app.resources2.AppUtils
import app.track.ExtraKeys
import app.ui.binding.ShareCardBinding
import com.google.android.material.tabs.TabLayout
import com.evdetor.mobile.fragments.photos.PhotosGridFragment
import com.evdetor.mobile.lib.jobs.net.troutes.TripCardDownload
import com.evdetor.mobile.lib.model.Photo
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.receivers.ShareHelper
import com.evdetor.mobile.view_models.ShareCardViewModel
import com.evdetor.mobile.view_models.ShareCardViewModel.ShareState
import logging.Logger2
import kotlin.LazyThreadSafetyMode
import nl.snp.mobile.R

class ShareCardActivity: RWAppCompatActivity(), PhotosGridFragment.PhotoClickInterceptor {
    /**
     * createIntent stores the troute under EXTRA_DATA, the key onCreate reads it back from. share
     * starts the launch and returns it so the caller can read callbackEnabled.
     */
    companion object ShareLauncher {
        fun createIntent(troute: Troute): Intent {
            return AppUtils.newActivityIntent(ShareCardActivity::class.java)
                    .putExtra(ExtraKeys.EXTRA_DATA, troute)
        }

        fun share(activity: Activity, troute: Troute): ShareHelper.Companion.ShareLaunch {
            val launch = buildShare(troute)
            activity.startActivity(launch.intent)
            return launch
        }

        /**
         * Builds a plain-text share but does not start it: the subject is formatted from the
         * troute's type name, and the body is its shareURL.
         */
        fun buildShare(troute: Troute): ShareHelper.Companion.ShareLaunch {
            return ShareHelper.launchShare {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, AppUtils.getFormattedString(R.string.share_route_sub, troute.type.typeName))
                putExtra(Intent.EXTRA_TEXT, troute.shareURL)
            }
        }
    }

    private val viewModel: ShareCardViewModel by viewModels()
    /**
     * Created on first access without locking, which is only safe because it is first touched from
     * onCreate on the main thread.
     */
    private val binding: ShareCardBinding by lazy(LazyThreadSafetyMode.NONE) {
        ShareCardBinding.inflate(layoutInflater)
    }

    /**
     * The selected tab's position indexes tabEntries, and a position outside the list is ignored.
     * For example, tab 1 maps to true, which switches the view model to photo mode and shows
     * choosePhoto.
     */
    private val tabListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab) {
            val photoEnabled = tabEntries.getOrNull(tab.position)?.second ?: return
            viewModel.setPhotoEnabled(photoEnabled, getActionHost())
            binding.choosePhoto.visibility = if (photoEnabled) View.VISIBLE else View.GONE
        }

        override fun onTabUnselected(tab: TabLayout.Tab) {}

        override fun onTabReselected(tab: TabLayout.Tab) {}
    }

    /**
     * Tabs are added in this order, so position 0 is the map tab and position 1 is the photo tab.
     * The Boolean is the photo flag read by tabListener.
     */
    private val tabEntries: List<Pair<Int, Boolean>> = listOf(
            R.string.map to false,
            R.string.photo to true
    )

    /**
     * true means a result callback is available, so onResume checks ShareHelper.chosenComponent.
     * false means no result can be known, so onResume treats the return as success and finishes.
     */
    private fun setShareState(pending: Boolean) {
        val state = when (pending) {
            true -> ShareState.SharePending
            false -> ShareState.ChoiceResultNotSupported
        }
        viewModel.shareState = state
    }

    /**
     * Does nothing until the view model holds a troute.
     */
    private fun shareRoute() {
        viewModel.troute.value?.let { troute ->
            val launch = ShareLauncher.share(this, troute)
            setShareState(launch.callbackEnabled)
        }
    }

    /**
     * Returns early unless the troute has at least one photo. The fragment is added under the
     * back-stack name and tag "PhotoChooser" so that hidePhotoChooser and the back-stack listener
     * in onCreate can find it.
     */
    private fun showPhotoChooser() {
        val photos = troutePhotos ?: return
        val args = Bundle(1).apply {
            putParcelableArrayList("PhotoGridFragment.PhotoList", ArrayList(photos))
            viewModel.photo.value?.let { photo ->
                putString("PhotoGridFragment.Selection", photo.id)
            }
        }

        val fragment = supportFragmentManager.fragmentFactory
                .instantiate(classLoader, PhotosGridFragment::class.java.name).apply {
                    arguments = args
                }

        supportFragmentManager.beginTransaction()
                .addToBackStack("PhotoChooser")
                .add(R.id.photo_chooser, fragment, "PhotoChooser")
                .commit()
        binding.photoChooser.visibility = View.VISIBLE
    }

    /**
     * The tabs appear only when the troute has photos. The chooser button also needs photo mode to
     * be on.
     */
    private fun refreshViews() {
        binding.tabs.isVisible = troutePhotos != null
        binding.choosePhoto.isVisible = troutePhotos != null && viewModel.photoEnabled.value!!
    }

    /**
     * The stack is popped only when its bottom entry is the chooser. The container is hidden
     * either way.
     */
    private fun hidePhotoChooser() {
        supportFragmentManager.apply {
            if (backStackEntryCount > 0 && getBackStackEntryAt(0).name == "PhotoChooser") {
                popBackStack()
            }
        }
        binding.photoChooser.visibility = View.GONE
    }

    /**
     * The first time photos are present with nothing selected, the first photo is selected. The
     * elvis calls selectPhoto only when photo.value is null, so a later troute update keeps the
     * user's choice.
     */
    private fun onTrouteChanged(it: Troute?) {
        troutePhotos?.let { photos ->
            viewModel.photo.value ?: viewModel.selectPhoto(photos.first(), getActionHost())
        }

        it?.let { troute ->
            title = getString(R.string.share_trip_title, troute.name)
        }

        refreshViews()
    }

    private fun onBitmapChanged(it: TripCardDownload?) {
        it?.let { card ->
            binding.shareImage.setImageBitmap(card.cardBitmap)
        }
    }

    /**
     * The argument is ignored, and visibility is recomputed from the current view-model values.
     */
    private fun onShareStateChanged(it: Boolean?) {
        refreshViews()
    }

    /**
     * Shares the rendered card file as a FileProvider content URI. The read grant lets the
     * receiving app open it, and the share's started result sets the pending state, for example
     * true becomes SharePending.
     */
    private fun sharePhoto() {
        viewModel.card.value?.cardFile?.let { file ->
            val started = ShareHelper.share(this) {
                type = "image/jpeg"
                putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this@ShareCardActivity, getString(R.string.files_provider_authority), file))
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            setShareState(started)
        }
    }

    /**
     * The tab listener is attached before the tabs are added. TabLayout selects the first tab
     * added, so the map tab's onTabSelected runs at once and sets photo mode off. shareState is
     * reset so a fresh screen never finishes on its first onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Also covers the system back button popping the chooser, which bypasses hidePhotoChooser.
        supportFragmentManager.addOnBackStackChangedListener {
            if (supportFragmentManager.findFragmentByTag("PhotoChooser") == null) {
                binding.photoChooser.visibility = View.GONE
            }
        }
        viewModel.shareState = ShareState.NonePending

        binding.tabs.apply {
            addOnTabSelectedListener(tabListener)
            tabEntries.forEach { entry ->
                addTab(newTab().setText(entry.first))
            }
        }

        viewModel.troute.observe(this) {
            onTrouteChanged(it)
        }

        viewModel.card.observe(this) {
            onBitmapChanged(it)
        }
        viewModel.photoEnabled.observe(this) {
            onShareStateChanged(it)
        }

        binding.choosePhoto.setOnClickListener {
            showPhotoChooser()
        }

        binding.shareLinkButton.setOnClickListener {
            shareRoute()
        }
        binding.shareImageButton.setOnClickListener {
            sharePhoto()
        }

        // A missing troute is only logged, and the screen stays open without content.
        intent?.extras?.getParcelable<Troute>(ExtraKeys.EXTRA_DATA)?.let {
            viewModel.selectTroute(it, getActionHost())
        } ?: run {
            Logger2.d("Intent troute is null")
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up closes an open photo chooser instead of leaving the activity.
        if (item.itemId == android.R.id.home && binding.photoChooser.visibility == View.VISIBLE) {
            hidePhotoChooser()
            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Runs when the user returns from the share sheet and on every other resume. For example,
     * SharePending with no chosen component (the sheet was dismissed) keeps the screen open. The
     * state is reset first, so a later resume cannot finish the screen again.
     */
    override fun onResume() {
        super.onResume()

        val success = when (viewModel.shareState) {
            ShareState.SharePending -> ShareHelper.chosenComponent != null
            ShareState.ChoiceResultNotSupported -> true
            ShareState.NonePending -> false
        }
        viewModel.shareState = ShareState.NonePending
        if (success) finish()
    }

    /**
     * Selecting a photo updates the view model and closes the chooser.
     */
    override fun onPhotoClick(photo: Photo): Boolean {
        viewModel.selectPhoto(photo, getActionHost())
        hidePhotoChooser()
        return true
    }

    /**
     * This is null for a missing troute, a null photo list or an empty one, so a non-null value
     * guarantees first() succeeds in onTrouteChanged.
     */
    private val troutePhotos: List<Photo>? get() = viewModel.troute.value?.photos?.takeIf { it.isNotEmpty() }
}
