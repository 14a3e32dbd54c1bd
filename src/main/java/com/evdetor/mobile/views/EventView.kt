/*
 * Shows one event's title, location, date, description and photo, with an expandable description
 * and a join button. Join taps are published through joinClicked. bind may be called repeatedly to
 * refill the views; the click handlers are set once in init.
 */
package com.evdetor.mobile.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.core.view.isVisible
import com.evdetor.mobile.lib.model.events.Event
import com.evdetor.mobile.lib.util.htmlToSpanned
import app.ui.binding.EventViewBinding
import app.ui.ImageLoader
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import nl.snp.mobile.R

class EventView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : LinearLayout(context, attrs, defStyle) {
    private val binding: EventViewBinding = EventViewBinding.inflate(
        LayoutInflater.from(context),
        this,
    )

    /**
     * CONFLATED keeps at most one pending tap, and trySend never suspends the click handler.
     */
    private val joinClickedChannel = Channel<Unit>(Channel.CONFLATED)

    val joinClicked: ReceiveChannel<Unit>
        get() = joinClickedChannel

    init {
        binding.more.setOnClickListener {
            // description.tag holds the expanded state; anything but true counts as collapsed, so
            // the first tap expands to 100 lines.
            val isMore = binding.description.tag != true
            binding.description.tag = isMore
            binding.description.maxLines = if (isMore) 100 else 3
            binding.more.setText(if (isMore) R.string.less else R.string.more_paren)
        }

        binding.join.setOnClickListener {
            joinClickedChannel.trySend(Unit)
        }
    }

    fun bind(event: Event) {
        binding.title.text = event.name
        binding.location.text = event.location
        binding.date.text = event.displayDate
        binding.description.text = event.desc?.htmlToSpanned()
        // lineCount is read after the text has been laid out, so More appears only when the
        // description runs past three lines.
        binding.description.post {
            binding.more.isVisible = binding.description.lineCount > 3
        }
        // A null or false isParticipant shows the join button.
        binding.join.isVisible = event.isParticipant != true
        ImageLoader.loadUrl(event.photoUrl).into(binding.photo)
    }
}
