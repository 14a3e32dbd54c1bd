/*
 * Shows other riders as clustered markers, using each rider's profile photo as the icon and the
 * rider's alpha as its opacity. Each feature stores the alpha under a property that the icon layer
 * reads as icon opacity. Icon ids use the photo URL and alpha, while feature ids also add the user
 * id.
 */
package app.maplayers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.annotation.DrawableRes
import app.ui.FrameTransform
import app.ui.ImageLoader
import com.mapbox.geojson.Feature
import com.mapbox.maps.extension.style.expressions.dsl.generated.get
import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder
import com.mapbox.maps.extension.style.layers.generated.SymbolLayer
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.lib.model.OtherRider
import com.evdetor.mobile.maps.layers.MapLayer
import logging.Logger2
import nl.snp.mobile.R

internal class OtherRidersLayer(layer: MapLayer?)
	: ClusteredMarkerLayer<OtherRider>("other-riders", layer) {
	override fun getIconLayer(): SymbolLayer = super.getIconLayer().apply {
		iconOpacity(get(AlphaProperty))
	}

	private object AlphaProperty : Function1<ExpressionBuilder, Unit> {
		override fun invoke(p1: ExpressionBuilder) { p1.literal("oralp") }
	}

	override fun createFeature(item: OtherRider, id: String): Feature =
			pointFeature(item.latLng).apply {
				addNumberProperty("oralp", item.alpha)
			}

	override fun featureId(item: OtherRider): String =
			"or-${item.user_id}-${item.photoURL}-${item.alpha}"

	override fun createIcon(item: OtherRider): Pair<String, () -> Bitmap> =
			Pair("or-${item.photoURL}-${item.alpha}"){loadProfileBitmap(item)}

	override val layerIndex: LayerIndex get() = LayerIndex.AnnotationsLow

	/**
	 * Loads and frames the photo synchronously. A null URL or any load exception falls back to the
	 * framed no_image drawable.
	 */
	private fun loadProfileBitmap(item: OtherRider): Bitmap {
		val context = RWApp.getApp()

		return item.photoURL?.let {
			try {
				ImageLoader
						.loadUrl(it)
						.transform(FrameTransform())
						.get()
			} catch (e: Exception) {
				Logger2.d("Failed to load profile image: ${e.message}")
				null
			}
		} ?: FrameTransform().transform(drawableToBitmap(context, R.drawable.no_image))
	}

	/**
	 * Draws the drawable at its intrinsic width and height into a new ARGB bitmap.
	 */
	private fun drawableToBitmap(context: Context, @DrawableRes id: Int): Bitmap {
		val drawable = context.resources.getDrawable(id)
		val canvas = Canvas()
		val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
		canvas.setBitmap(bitmap)
		drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
		drawable.draw(canvas)
		return bitmap
	}

	companion object
}
