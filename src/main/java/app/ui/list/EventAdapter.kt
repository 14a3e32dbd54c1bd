/*
 * Binds events into rows showing name, location, date and photo, with a null name shown as empty
 * text. Header rows show only the name. Stub events get view type 1 and others get 0. Item ids are
 * just positions, so they change whenever the list shifts.
 */
package app.ui.list

import android.content.Context
import app.ui.ImageLoader
import com.evdetor.mobile.lib.model.events.Event

class EventAdapter(
    c: Context,
    items: List<Event>
) : ItemListAdapter<Event>(c, items)  {
    override fun bindItem(event: Event, tag: ViewHolder) {
        tag.title.text = event.name ?: ""
        tag.subtitle1.text = event.location
        tag.subtitle2.text = event.displayDate
        ImageLoader.loadUrl(event.photoUrl).into(tag.photo)
    }

    override fun bindHeader(event: Event, tag: ViewHolder) {
        tag.title.text = event.name ?: ""
    }

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getItemViewType(position: Int): Int = if(getItemAt(position).stub) 1 else 0

    override fun getViewTypeCount(): Int = 2
    override fun useHeaders() = true
}
