/*
 * A playback control strip that pauses, resumes, scrubs and sets the speed of a location replay
 * held by RideLocationHelper. User drags on either seek bar are coalesced: the latest bar and
 * progress are stored in one shared runnable, which is posted at most once per 80 ms window and
 * run at once when the finger lifts. While the view is attached to a window, a main-thread
 * coroutine collects the helper's location flow and moves the position bar to the helper's current
 * fraction.
 */
package com.evdetor.mobile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import app.ui.binding.VideoControlsBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.location.RideLocationHelper
import nl.snp.mobile.R

class PlaybackControls @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), SeekBar.OnSeekBarChangeListener {
    private val binding: VideoControlsBinding
    /**
     * Fetched on first use; the non-null assertion throws if getInstance returns null.
     */
    val helper by lazy { RideLocationHelper.getInstance()!! }
    private var collectJob: Job? = null

    init {
        View.inflate(context, R.layout.view_troute_playback, this)
        binding = VideoControlsBinding.bind(this)

        binding.playPause.setOnClickListener { onPlayClick(it) }
        binding.close.setOnClickListener { onCloseClick(it) }
        binding.seek.setOnSeekBarChangeListener(this)
        // Both bars run 0..200, so each step is a fraction of 0.005; progress 50 gives 0.25.
        binding.seek.max = 200
        binding.speedSeek.setOnSeekBarChangeListener(this)
        binding.speedSeek.max = 200
    }

    private fun onPlayClick(view: View) {
        togglePlayPause()
    }

    private fun onCloseClick(view: View) {
        visibility = View.GONE
    }

    private fun togglePlayPause() {
        // Flips the paused state, then reads it back to pick the icon: a play arrow while paused,
        // a pause icon while playing.
        this.helper.setPaused(!helper.isPaused())
        binding.playPause.setImageResource(if (this.helper.isPaused()) R.drawable.ic_play_arrow_black_24dp else R.drawable.ic_pause_black_24dp)
    }

    /**
     * Turns progress into a 0..1 fraction of the bar's max; the position bar sets the distance
     * fraction and the speed bar passes the same kind of fraction as speed. Other ids are ignored.
     */
    private fun applySeek(seekBar: SeekBar, progress: Int) {
        when (seekBar.id) {
            R.id.v_seek -> {
                val fraction = progress.toDouble() / seekBar.max
                this.helper.setDistanceFraction(fraction)
            }
            R.id.v_speed_seek -> {
                val magnitude = progress.toDouble() / seekBar.max
                this.helper.setSpeed(magnitude)
            }
        }
    }

    /* applies the latest seek position after a short delay while dragging */
    private val seekRunnable = object : Runnable {
        private var seekBar: SeekBar? = null
        private var progress: Int = 0
        override fun run() {
            delayed = false
            seekBar?.let { applySeek(it, progress) }
        }

        fun setSeekBar(seekBar: SeekBar) {
            this.seekBar = seekBar
        }

        fun setProgress(progress: Int) {
            this.progress = progress
        }
    }

    private fun scheduleSeek(seekBar: SeekBar, progress: Int) {
        this.seekRunnable.setSeekBar(seekBar)
        this.seekRunnable.setProgress(progress)

        // delayed stays true until the runnable runs, so later drags only overwrite the stored
        // values; drags at 0, 30 and 60 ms cause one apply at 80 ms using the 60 ms progress.
        if (!delayed) {
            delayed = true
            postDelayed(this.seekRunnable, 80)
        }
    }

    var delayed: Boolean = false

    // lifecycle

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Skips launching a second collector while one is still active.
        if (collectJob?.isActive != true) {
            collectJob = GlobalScope.launch(Dispatchers.Main) {
                helper.getLocations().collect {
                    // Each emitted location recomputes the bar from the helper, e.g. fraction 0.37
                    // × 200 gives progress 74.
                    binding.seek.progress = (this@PlaybackControls.helper.getFraction() * binding.seek.max).toInt()
                }
            }
        }
    }

    override fun onDetachedFromWindow() {
        collectJob?.cancel()

        // do this last
        super.onDetachedFromWindow()
    }

    // SeekBar.OnSeekBarChangeListener

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            this.scheduleSeek(seekBar, progress)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        // On release, the pending post is dropped and the last stored value is applied at once,
        // which also clears delayed.
        this.removeCallbacks(this.seekRunnable)
        this.seekRunnable.run()
    }
}
