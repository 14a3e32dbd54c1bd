/*
 * Draws the radar as a vertical strip with four layers: a background colour taken from the latest
 * RadarStatus, a status icon at the top left, distance ticks with labels, and one icon per target
 * placed by distanceToY. While the view is visible, listener is registered under
 * RadarStatus.defaultTag. Each status it receives is stored, triggers a redraw and then goes to
 * refreshErrors, which may open an alert dialog.
 */
package com.evdetor.mobile.model.microradar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.core.async.AsyncRequestHandler
import com.evdetor.mobile.core.model.RWConvertBase
import com.evdetor.mobile.dialog_fragment.SimpleAlertDialogFragment
import com.evdetor.mobile.lib.util.BitmapUtils
import nl.snp.mobile.R

internal class RadarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) : View(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Spacing between ticks, picked by RWConvertBase.metric.
     */
    private val scale = if (RWConvertBase.metric) 25.0 else 22.86

    /**
     * Odd multiples up to 140 get plain ticks and even multiples get labels: scale 25 gives 25,
     * 75, 125 and 50, 100, while 22.86 gives 22.86, 68.58, 114.3 and 45.72, 91.44, 137.16.
     */
    private val tickDistances = (1..(140.0/scale).toInt() step 2).map{scale * it}
    private val labelDistances = (2..(140.0/scale).toInt() step 2).map{scale * it}

    private val density = 1.0f * RWApp.getApp().resources.displayMetrics.density

    private val icRadar by lazy { BitmapUtils.drawableToBitmap(context.getDrawable(R.drawable.ic_radar)) }
    private val icRadarDisco by lazy { BitmapUtils.drawableToBitmap(context.getDrawable(R.drawable.ic_radar_disconnected)) }
    private val icRadarBatt by lazy { BitmapUtils.drawableToBitmap(context.getDrawable(R.drawable.ic_radar_battery)) }
    private val icRadarError by lazy { BitmapUtils.drawableToBitmap(context.getDrawable(R.drawable.ic_radar_error)) }
    private val icRadarCar by lazy { BitmapUtils.drawableToBitmap(context.getDrawable(R.drawable.ic_radar_car)) }
    private val icRadarDanger by lazy { BitmapUtils.drawableToBitmap(context.getDrawable(R.drawable.ic_radar_danger)) }
    /**
     * Source rectangle for target bitmaps, so both the car and the danger icons are drawn at the
     * car bitmap's size.
     */
    private val carRect by lazy { Rect(0, 0, icRadarCar.width, icRadarCar.height) }

    private val labelPaint = Paint().apply { style = Paint.Style.FILL_AND_STROKE; color = context.resources.getColor(R.color.black); textSize = 10 * RWApp.getApp().resources.displayMetrics.density }
    private val clearPaint = Paint().apply { isAntiAlias = true; style = Paint.Style.FILL_AND_STROKE; color = context.resources.getColor(R.color.radar_clear) }
    private val carPaint = Paint().apply { isAntiAlias = true; style = Paint.Style.FILL_AND_STROKE; color = context.resources.getColor(R.color.radar_cars) }
    private val dangerPaint = Paint().apply { isAntiAlias = true; style = Paint.Style.FILL_AND_STROKE; color = context.resources.getColor(R.color.radar_danger) }
    private val errorPaint = Paint().apply { isAntiAlias = true; style = Paint.Style.FILL_AND_STROKE; color = context.resources.getColor(R.color.radar_error) }

    private var status: RadarStatus? = null
    private val shownErrors: MutableSet<Int> = mutableSetOf()

    val listener = object: AsyncRequestHandler() {
        fun onRequestOk(r: RadarStatus) {
            status = r
            invalidate()
            refreshErrors()
        }
    }

    init {
        // A click passes userClick = true, so the current message is shown again even if it was
        // shown before.
        setOnClickListener { refreshErrors(true) }
    }

    companion object {
        private val errorDialogTag = "view.radar.ERROR_DIALOG"
    }

    private fun showErrorDialog(errorCode: Int) {
        val activity = (context as? AppCompatActivity)
        val f = activity?.supportFragmentManager
        // Needs an AppCompatActivity context, and skips when a fragment with this tag is already
        // present, so dialogs do not stack.
        if (f != null && f.findFragmentByTag(errorDialogTag) == null) {
            val dialog = SimpleAlertDialogFragment.FACTORY.createWithMessage(errorCode)
            dialog.show(f, errorDialogTag)
        }
    }

    private fun refreshErrors(userClick: Boolean = false) {
        val status = this.status
        if (status != null) {
            // Checks run in priority order: disconnected, then battery under 15, then a positive
            // errorCode. For example, connected with battery 10 and code 4 gives
            // radar_low_battery, and codes 0 or -1 give null.
            val st = when {
                !status.connected                       -> R.string.radar_disconnected
                status.battery < 15                     -> R.string.radar_low_battery
                status.errorCode > 0 -> when (status.errorCode) {
                    RadarPacket.ErrorCode.hardware      -> R.string.radar_hardware
                    RadarPacket.ErrorCode.processing    -> R.string.radar_processing
                    RadarPacket.ErrorCode.temperature   -> R.string.radar_temperature
                    RadarPacket.ErrorCode.saturated     -> R.string.radar_saturated
                    else                                 -> R.string.radar_unknown
                }
                else                                    -> null
            }

            // shownErrors is keyed by string resource and is only added to here, so without a
            // click each message pops up once per view.
            val showStatusDialog = st != null && ( userClick || !shownErrors.contains(st) )
            if ( showStatusDialog ) {
                shownErrors.add(st!!)
                showErrorDialog(st)
            }
        }
    }

    // Piecewise mapping of a distance to a fraction of the track below the icon
    private fun distanceToY(d: Double) : Int {
        // The track starts at y = width and spans height - width pixels; with width 100, height
        // 500 and d 50, the fraction is 50 * 0.8 / 77 ≈ 0.519 of 400, so y = 100 + 207 = 307.
        val max = (height - width).toFloat()
        val y = when {
            // Distances up to 78 fill 80% of the track and the ranges up to 155 share the last
            // 20%. Anything further sits at the bottom.
            d < 78.0 -> {
                val t = (d - 0) * (0.8 - 0.0) / 77.0
                0.0 + t
            }
            d < 90.0 -> {
                val t = (d - 77) * 0.07 / 12.0
                0.8 + t
            }
            d < 110.0 -> {
                val t = (d - 89) * 0.06 / 20.0
                0.87 + t
            }
            d < 155.0 -> {
                val t = (d - 109) * 0.07 / 45.0
                0.93 + t
            }
            else -> {
                1.0
            }
        }

        return width + (max * y).toInt()
    }

    fun startListening() {
        @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
        listener.register(RadarStatus.defaultTag)
    }

    fun stopListening() {
        // Clearing status makes the next draw show the error background and the disconnected icon.
        status = null
        listener.unRegister()
    }

    override fun setVisibility(v: Int) {
        super.setVisibility(v)
        // Visible registers the listener; any other value clears the status and unregisters it.
        if ( v == View.VISIBLE ) {
            startListening()
        } else {
            stopListening()
        }
    }

    override fun onDraw(canvas: Canvas?) {
        canvas ?: return
        val b = Rect().also { getDrawingRect(it) }

        val s = status
        // A missing status draws as an error, and a high-channel target outranks alertEnabled.
        // After those, any target draws as cars, and otherwise the strip is clear.
        val backPaint = when {
            s == null -> errorPaint
            s.targets.any { it.channel == MicroRadarPacket.RadarLevel.high } -> dangerPaint
            s.alertEnabled -> errorPaint
            s.targets.size > 0 -> carPaint
            else -> clearPaint
        }
        canvas.drawRect(b, backPaint)

        // Low battery wins, and a null status counts as battery 100, so it falls through to the
        // disconnected icon.
        val icon = when {
            (s?.battery ?: 100) < 15 -> icRadarBatt
            s?.connected == true -> icRadar
            s?.header?.isError == true -> icRadarError
            else -> icRadarDisco
        }
        canvas.drawBitmap(icon, 0.0f, 0.0f, null)

        // draw unlabeled ticks
        tickDistances.forEach { distance ->
            val y = distanceToY(distance).toFloat()
            // Each tick is 5 * density wide and density tall, centred on y.
            canvas.drawRect(
                0.0f, y - density / 2.0f,
                5 * density, y + density / 2.0f,
                labelPaint)

        }

        // draw labeled ticks
        labelDistances.forEach { distance ->
            val y = distanceToY(distance).toFloat()
            canvas.drawRect(
                0.0f, y - density / 2.0f,
                5 * density, y + density / 2.0f,
                labelPaint)

            // Only the first part of the split distance text is drawn, placed 2 * density above
            // the tick.
            val label = RWConvertBase.getDistanceSmallSplit(distance, RWConvertBase.RoundType.NoDecimals)[0]
            canvas.drawText(label, density, y - density * 2.0f, labelPaint)
        }

        s?.targets?.forEach {
            val r = Rect(carRect)
            val y = distanceToY(it.distance.toDouble())
            // Shifting carRect down by y puts the icon's top edge at the target's distance.
            r.top += y
            r.bottom += y

            val i = if (it.channel == MicroRadarPacket.RadarLevel.high) icRadarDanger else icRadarCar

            canvas.drawBitmap(i, carRect, r, null)
        }
    }
}
