/*
 * Shows a swipeable full-screen gallery whose photos and state live in FullScreenPhotoViewModel,
 * fed from the intent's PhotoActivityInfo. onCreate wires the pager adapter to the view model's
 * flows. Tapping a photo toggles the controls, which hides or shows the action bar and status bar.
 * Page swipes write the position back to the view model, and the title shows the current photo's
 * place in the list. The menu is inflated and then pruned by the view model's menu options, and
 * any change to those options rebuilds it. An event from the view model closes the activity.
 */
package com.evdetor.mobile.activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.WindowInsets
import androidx.activity.viewModels
import androidx.viewpager.widget.ViewPager
import app.resources2.AppUtils
import app.track.ExtraKeys
import app.ui.binding.FullScreenPhotosBinding
import com.evdetor.mobile.lib.util.observe
import com.evdetor.mobile.lib.util.observeChannel
import nl.snp.mobile.R
import photos.PhotoPagerAdapter

class FullScreenPhotoActivity : RWAppCompatActivity() {
    private val viewModel: FullScreenPhotoViewModel by viewModels()

    private lateinit var binding: FullScreenPhotosBinding

    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        override fun onPageScrollStateChanged(state: Int) {}
        // Only page selection matters. It stores the position in currentIndex, which the photos
        // observer reads back to restore the pager position.
        override fun onPageSelected(position: Int) {
            viewModel.currentIndex.value = position
        }
    }

    private fun updateFullscreen(fullscreen: Boolean) {
        val actionBar = supportActionBar
        actionBar?.run {
            if(fullscreen)
                hide()
            else
                show()
        }

        val flag = android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
        // From API 30 the status bar is hidden through the insets controller, and earlier versions
        // use FLAG_FULLSCREEN. If the controller is null, nothing changes.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val type = WindowInsets.Type.statusBars()
            window.insetsController?.run {
                if(fullscreen)
                    hide(type)
                else
                    show(type)
            }
        } else {
            if(fullscreen)
                window.addFlags(flag)
            else
                window.clearFlags(flag)
        }
    }

    override fun getShareIntent(includeUrl: Boolean): Intent {
        val shareIntent = AppUtils.newActionIntent(Intent.ACTION_SEND)
        val photo = viewModel.currentPhoto.value?.photo
        // With includeUrl false, or with no current photo or share URL, EXTRA_TEXT is an empty
        // string.
        val shareUrl = if(includeUrl) photo?.shareUrl ?: "" else ""
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, AppUtils.getString(R.string.share_photo))
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl)
        return shareIntent
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = FullScreenPhotosBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)
        setSupportActionBar(binding.toolbar)

        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setBackgroundDrawable(AppUtils.getDrawable(R.color.gray_21))
        }

        viewModel.maybeReadIntent(intent)

        val adapter = PhotoPagerAdapter()
        // Each photo tap flips the controls' visibility, which reaches updateFullscreen through
        // controlsVisibleFlow.
        adapter.photoClicks.observeChannel(this) { viewModel.toggleControlsVisible() }

        binding.photoPager.apply {
            this.adapter = adapter
            pageMargin = this@FullScreenPhotoActivity.resources.getDimensionPixelOffset(R.dimen.normal_margin)
            addOnPageChangeListener(pageChangeListener)
        }

        viewModel.loadingFlow.observe(this) {
            if(it) showProgress()
            else hideProgress()
        }

        viewModel.controlsVisibleFlow.observe(this, this::updateFullscreen)
        viewModel.photosFlow.observe(this) { ps ->
            adapter.setPhotos(ps)
            // After the adapter gets a new list, the pager is moved back to the stored index so an
            // update does not reset the position.
            binding.photoPager.setCurrentItem(viewModel.currentIndex.value)
        }

        viewModel.currentPhoto.observe(this) {
            supportActionBar?.run {
                // The index is zero-based. For example, index 2 of count 5 fills n_of_n with 3 and
                // 5. With no current photo, the title is blank.
                setTitle(if(it == null) "" else {
                    getString(R.string.n_of_n, it.index + 1, it.count)
                })
            }
        }

        // invalidateOptionsMenu reruns onCreateOptionsMenu, which rereads the current menuOptions
        // value.
        viewModel.menuOptions.observe(this) { invalidateOptionsMenu() }
        viewModel.currentPhotoIdFlow.observe(this) {
            adapter.selectedId = it
        }

        viewModel.eventFlow.observeChannel(this) {
            finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.activity_fullscreen_photo, menu)
        menuInflater.inflate(R.menu.share, menu)
        val options = viewModel.menuOptions.value
        // Both menus are inflated in full, and each item whose option is off is then removed.
        if(!options.showDelete) menu.removeItem(R.id.delete)
        if(!options.showSetCover) menu.removeItem(R.id.set_cover)
        if(!options.showViewActivity) menu.removeItem(R.id.view_parent)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.delete -> viewModel.deleteCurrentPhoto(getActionHost())
            R.id.set_cover -> viewModel.highlightCurrentPhoto(getActionHost())
            R.id.view_parent -> {
                // If the current photo has no parent, nothing opens, but the item still counts as
                // handled.
                val photo = viewModel.currentPhoto.value?.photo
                val parent = photo?.parent
                parent?.let {
                    startActivity(it.viewIntent)
                }
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    companion object IntentFactory {
        fun createIntent(info: PhotoActivityInfo): Intent =
            AppUtils.newActivityIntent(FullScreenPhotoActivity::class.java)
                .putExtra(ExtraKeys.EXTRA_DATA, info)
    }
}
