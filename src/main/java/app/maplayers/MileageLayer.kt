/*
 * Draws distance labels along a track as clustered map markers. Each TrackMileage becomes a point
 * feature carrying its zoom range, text and sort key. The symbol layer filters features by zoom,
 * prints the text over a blank icon sized by figure-space placeholders, and orders placement by
 * the sort key. The icon id encodes only the placeholder length, so items with the same length get
 * the same icon id.
 */
package app.maplayers

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.mapbox.geojson.Feature
import com.mapbox.maps.extension.style.expressions.dsl.generated.all
import com.mapbox.maps.extension.style.expressions.dsl.generated.format
import com.mapbox.maps.extension.style.expressions.dsl.generated.get
import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder
import com.mapbox.maps.extension.style.expressions.generated.Expression.FormatBuilder
import com.mapbox.maps.extension.style.layers.generated.SymbolLayer
import com.mapbox.maps.extension.style.layers.properties.generated.TextAnchor
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.lib.model.tracks.TrackMileage
import com.evdetor.mobile.maps.layers.MapLayer
import kotlin.math.log10
import nl.snp.mobile.R

class MileageLayer(id: String, layer: MapLayer?)
	: ClusteredMarkerLayer<TrackMileage>(id, layer) {
	private val container = FrameLayout(RWApp.getApp())
	private val inflater = LayoutInflater.from(RWApp.getApp())

	/**
	 * Fills the label with length+1 figure spaces, which are blanks as wide as a digit, then
	 * measures it unconstrained. Its measured size then fits that many digits.
	 */
	private fun inflateLabel(length: Int): TextView {
		val textView = inflater.inflate(R.layout.view_mileage, container, false) as TextView
		textView.text = "\u2007".repeat(length+1)
		textView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
		return textView
	}

	/**
	 * Sizes the text from a one-digit label, converting pixels to density-independent units. The
	 * offset is 85% of the label height upward, expressed in ems. Example: textSize 14px and
	 * height 40px at density 2 give size 7, offset -17 and an em offset of about -2.43.
	 */
	override fun getIconLayer(): SymbolLayer {
		val label = inflateLabel(1)

		val density = RWApp.getApp().resources.displayMetrics.density
		val textSize = (label.textSize/density).toDouble()
		val textOffset = -label.measuredHeight/density * 0.85
		return super.getIconLayer().apply {
			filter(all(MileageZoomFilter))
			textField(format(TextFormat))
			textOffset(listOf(0.0, textOffset/textSize))
			textSize(textSize)
			textAnchor(TextAnchor.TOP)
			symbolSortKey(get(SortKeyProperty))
		}
	}

	/**
	 * These property keys must match the ones read by MileageZoomFilter, TextFormat and
	 * SortKeyProperty.
	 */
	override fun createFeature(item: TrackMileage, id: String): Feature =
			pointFeature(item.position).apply {
				addNumberProperty("rw.p.za", item.visibleFrom)
				addNumberProperty("rw.p.zb", item.visibleTo)
				addStringProperty("rw.p.text", item.display)
				addNumberProperty("rw.p.sort_key", item.sortKey)
			}

	override fun createIcon(item: TrackMileage): Pair<String, () -> Bitmap> =
			Pair(iconIdFor(item), {renderIconFor(item)})

	override fun featureId(item: TrackMileage): String = "dm-${item.hashCode()}"
	override val layerIndex: LayerIndex get() = LayerIndex.AnnotationsLow

	/**
	 * Rasterizes the measured blank label into an ARGB bitmap of exactly its measured size; the
	 * text itself comes from the symbol layer.
	 */
	private fun renderIconFor(item: TrackMileage): Bitmap {
		val label = inflateLabel(textLengthForItem(item))

		val width = label.measuredWidth
		val height = label.measuredHeight

		val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
		val canvas = Canvas(bitmap)
		label.layout(0, 0, width, height)
		label.draw(canvas)
		return bitmap
	}

	private fun iconIdFor(item: TrackMileage): String = "icon-dm-${textLengthForItem(item)}"

	// Placeholder length grows with the number of integer digits of the distance
	private fun textLengthForItem(item: TrackMileage): Int = if(item.distance < 1.0) {
		1
	} else {
		// Example: distance 0.5 gives 1; distance 42 gives log10 1.62, so 1+1=2, or 1+3=4 when
		// round is set.
		log10(item.distance).toInt() + if(item.round) 3 else 1
	}

	companion object {
		// Shown while zoom >= "rw.p.zb" and zoom < "rw.p.za"
		private object MileageZoomFilter: Function1<ExpressionBuilder, Unit> {
			object ZoomMinCheck : Function1<ExpressionBuilder, Unit> {
				object VisibleToProperty : Function1<ExpressionBuilder, Unit> {
					override fun invoke(p1: ExpressionBuilder) {
						p1.literal("rw.p.zb")
					}
				}

				override fun invoke(p1: ExpressionBuilder) {
					p1.zoom()
					p1.get(VisibleToProperty)
				}
			}
			object ZoomMaxCheck : Function1<ExpressionBuilder, Unit> {
				object VisibleFromProperty : Function1<ExpressionBuilder, Unit> {
					override fun invoke(p1: ExpressionBuilder) {
						p1.literal("rw.p.za")
					}
				}

				override fun invoke(p1: ExpressionBuilder) {
					p1.zoom()
					p1.get(VisibleFromProperty)
				}
			}

			/**
			 * Example: with zb=10 and za=14, the label shows at zoom 12 and is hidden from zoom 14
			 * upward.
			 */
			override fun invoke(p1: ExpressionBuilder) {
				p1.gte(ZoomMinCheck)
				p1.lt(ZoomMaxCheck)
			}
		}

		private object TextFormat : Function1<FormatBuilder, Unit> {
			private object TextProperty : Function1<ExpressionBuilder, Unit> {
				override fun invoke(p1: ExpressionBuilder) {
					p1.literal("rw.p.text")
				}
			}

			override fun invoke(p1: FormatBuilder) {
				p1.formatSection(get(TextProperty))
			}
		}

		/**
		 * Mapbox places symbols with lower sort keys first when labels collide.
		 */
		object SortKeyProperty: Function1<ExpressionBuilder, Unit> {
			override fun invoke(p1: ExpressionBuilder) {
				p1.literal("rw.p.sort_key")
			}
		}
	}
}
