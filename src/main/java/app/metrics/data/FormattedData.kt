/*
 * Holds a display value with an optional suffix and renders it either as joined text through
 * format or as a spoken form through speech; formatter supplies the label for both.
 */
package app.metrics.data

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import com.evdetor.mobile.core.metrics.formatter.DataFormatter
import com.evdetor.mobile.core.metrics.formatter.DataSource

class FormattedData(
    text: String? = null,
    val suffix: String? = null,

    private val shortText: String? = text,
    private val longText: String? = suffix,
    private val spannable: Spannable? = null,
) {
    /**
     * Falls back to a dash for display, while shortText keeps the raw argument, so a null text
     * still gives no speech when suffix is also null.
     */
    val text: String = text ?: "-"
    var sourceType: DataSource.Type? = null
    var isPrimary: Boolean = false
    var formatter: DataFormatter = DataFormatter.None

    /**
     * Trims and joins the optional label, text and suffix, so text " 12 " with suffix "km" gives
     * "12 km".
     */
    fun format(sep: String = " ", showLabel: Boolean = false): String {
        return listOfNotNull(if (showLabel) formatter.label else null, text, suffix)
            .joinToString(
                separator = sep,
                transform = { it.trim() },
            )
    }

    /**
     * Built once on first access, so formatter must be set before speech is read; changing
     * formatter later does not alter it.
     */
    val speech: Spanned? by lazy {
        val text = spannable ?: listOfNotNull(shortText, longText)
            .takeIf { it.isNotEmpty() }
            ?.joinToString(" ") { it.trim() }

        text?.let {
            SpannableStringBuilder()
                .append(formatter.speechLabel)
                .append(" ")
                .append(it)
        }
    }
}
