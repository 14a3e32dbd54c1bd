/*
 * One animated bar of a histogram, showing the sub-interval at index of a StatsInterval, with
 * values picked by a type key. setType and setStats both build a target state, then either jump to
 * it or animate for 250 ms from the state read back off the views, interpolating height fraction,
 * layout weight, margins, colour and a title cross-fade. The view tag holds the sub-interval whose
 * final state was last shown, so reading the current state can tell whether the interval changed.
 * A one-shot global layout listener replays the animation once the view has a non-zero size,
 * because bar height depends on the container height.
 */
package com.evdetor.mobile.views

import android.animation.Animator
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import app.ui.binding.HistogramBarBinding
import com.evdetor.mobile.lib.model.StatsInterval
import nl.snp.mobile.R

class StatsHistogramBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr),
    Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener, View.OnLayoutChangeListener {
    private val binding: HistogramBarBinding
    private var animator: ValueAnimator? = null
    private var interval: StatsInterval.SubInterval? = null

    private var type: String = ""
    /**
     * Should be set before setStats; an index past the list gives a null interval and so a
     * zero-weight, zero-height bar.
     */
    var index: Int = 0

    init {
        View.inflate(context, R.layout.view_stats_histogram_bar, this)
        binding = HistogramBarBinding.bind(this)

        gravity = Gravity.BOTTOM
        orientation = VERTICAL
        // Width 0 with weight 0, so the bar's width comes only from the weight the animation sets.
        layoutParams = LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 0f)

        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val w = measuredWidth
                val h = measuredHeight

                if (w > 0 && h > 0) {
                    // Removing itself makes this run once; a running animation is restarted with
                    // animation, otherwise the bar snaps to its target.
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                    val isUpdate = animator?.isRunning ?: false
                    startAnimation(isUpdate)
                }
            }
        })
    }

    fun setType(newType: String, animate: Boolean) {
        this.type = newType
        startAnimation(animate)
    }

    fun setStats(stats: StatsInterval, animate: Boolean) {
        this.interval = stats.subIntervals.getOrNull(this.index)
        startAnimation(animate)
    }

    private fun startAnimation(animate: Boolean) {
        // Listeners go first so that cancelling does not fire onAnimationEnd and commit the old
        // target.
        animator?.removeAllListeners()
        animator?.cancel()

        val toValues = this.getTargetAnimValues()
        this.toValues = toValues

        if (animate) {
            // Read from the views, so an interrupted animation continues from its present frame.
            this.fromValues = this.getCurrentAnimValues()
            if (toValues.interval != fromValues.interval) {
                tag = null // clear for animation frames
            }

            animator = ValueAnimator.ofFloat(0f, 1f).apply {
                addListener(this@StatsHistogramBar)
                addUpdateListener(this@StatsHistogramBar)
                duration = 250
                start()
            }
        } else {
            this.fromValues = toValues
            this.showFinalState()
        }
    }

    private fun showFinalState() {
        this.applyFrame(1f)
        // Records the shown interval for getCurrentAnimValues to compare against.
        tag = this.toValues.interval
        binding.histogramBarTitle.text = this.toValues.title
    }

    private fun getCurrentAnimValues(): BarAnimState {
        val barContainer = binding.histogramBar.parent as View
        val parentHeight = barContainer.height.toFloat()

        val color = (binding.histogramBar.background as ColorDrawable?)?.color
        val barLayout = layoutParams as LinearLayout.LayoutParams?
        val weight = barLayout?.weight ?: 0f
        // Bar layout height over container height, e.g. 60 px in a 200 px container gives 0.3.
        val heightFraction = binding.histogramBar.layoutParams.height.toFloat() / parentHeight

        val title = binding.histogramBarTitle.text as String? ?: ""

        return BarAnimState(heightFraction, weight, color ?: 0, tag as StatsInterval.SubInterval?, title)
    }

    private class BarAnimState(
        val heightFraction: Float = 0f,
        val weight: Float = 0f,
        val color: Int = 0,
        val interval: StatsInterval.SubInterval? = null,
        val title: String = ""
    )

    private var fromValues = BarAnimState()
    private var toValues = BarAnimState()

    // target state of the bar for the current interval and type
    private fun getTargetAnimValues(): BarAnimState {
        val interval = this.interval
        val data = interval?.data?.get(this.type)

        /**
         * No data or no colour gives 0, which is transparent; a string parseColor rejects falls
         * back to the orange resource.
         */
        val color = try {
            data?.color?.let { Color.parseColor(it) } ?: 0
        } catch (e: Exception) {
            resources.getColor(R.color.rwgps_orange)
        }

        /**
         * Weight 1 only when the interval has data for the current type, so bars without data
         * collapse to nothing.
         */
        val weight = if (data != null) 1f else 0f
        val heightFraction = data?.barHeight ?: 0f
        val title = interval?.description ?: ""

        return BarAnimState(heightFraction, weight, color, interval, title)
    }

    private fun applyFrame(fraction: Float) {
        val fromHeight = fromValues.heightFraction
        val fromWeight = fromValues.weight

        val toHeight = toValues.heightFraction
        val toWeight = toValues.weight

        val heightFraction = fromHeight + (toHeight - fromHeight) * fraction
        val weight = fromWeight + (toWeight - fromWeight) * fraction

        // ArgbEvaluator blends each colour channel separately.
        val color = ArgbEvaluator().evaluate(fraction, fromValues.color, toValues.color) as Int

        // bar height is a fraction of its container's height
        val bar = binding.histogramBar
        val barContainer = bar.parent as View
        val parentHeight = barContainer.height
        val actualHeight = (parentHeight * heightFraction).toInt()

        val barLayout = bar.layoutParams as LinearLayout.LayoutParams?
        barLayout?.height = actualHeight

        bar.setBackgroundColor(color)

        // fade the title out and back in when it changes
        val fromTitle = fromValues.title
        val toTitle = toValues.title
        if (fromTitle != toTitle) {
            // Alpha falls from 1 to 0 over 0..0.4, stays 0 up to 0.6, then returns to 1 by 1.0;
            // fraction 0.2 and fraction 0.8 both give 0.5.
            val v = when {
                (fraction >= 0f && fraction <= 0.4f) -> 1f - (fraction / 0.4f)
                (fraction >= 0.4f && fraction <= 0.6f) -> 0f
                (fraction >= 0.6f && fraction <= 1f) -> (fraction - 0.6f) / (1 - 0.6f)
                else -> 1f
            }

            val alpha = (v * 255).toInt()

            binding.histogramBarTitle.apply {
                setTextColor(textColors.withAlpha(alpha))
                (background as ColorDrawable?)?.alpha = alpha
                // The text switches at 0.5, while alpha is 0, so the change is not seen.
                text = (if (fraction < 0.5) fromValues else toValues).title
            }
        }

        // animate weight
        val marginDp = context.resources.getDimension(R.dimen.histogram_bar_margin)
        // Margins scale with weight, so a collapsing bar also loses its spacing; weight 0.5 with
        // an 8 px dimension gives 4 px.
        val margin = (marginDp * weight).toInt()
        (layoutParams as LinearLayout.LayoutParams?)?.apply {
            this.weight = weight
            setMargins(margin, margin, margin, margin)
        }

        // The layout params were changed in place, so a layout pass is needed for them to take
        // effect.
        requestLayout()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        animation?.cancel()
        animation = null
    }

    override fun onAnimationStart(animator: Animator) {}
    /**
     * Commits the last frame, the tag and the title when the animation finishes.
     */
    override fun onAnimationEnd(animator: Animator) {
        this.showFinalState()
    }
    override fun onAnimationCancel(animator: Animator) {}
    override fun onAnimationRepeat(animator: Animator) {}
    override fun onAnimationUpdate(animator: ValueAnimator) {
        this.applyFrame(animator.animatedValue as Float)
    }
    override fun onLayoutChange(
        view: View,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        // Any layout change snaps the bar straight to its target, dropping a running animation.
        this.startAnimation(false)
    }
}
