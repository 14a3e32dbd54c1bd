/*
 * Feeds a RecyclerView with an optional header row followed by one row per rider. Every position
 * is shifted by headerCount, so when headerText is set the header takes position 0 and the riders
 * follow. When a rider row is bound, it asks the UserMenuBuilder for that user's actions. It shows
 * the primary and secondary actions as buttons, puts the rest in a popup menu, and starts them
 * from the stored menu on click.
 */
package app.riders

import actionhost.ActionHost
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import app.user.action.UserAction
import app.user.action.UserMenuBuilder
import com.evdetor.mobile.lib.model.users.RWUser
import logging.Logger2
import nl.snp.mobile.R

class RiderListAdapter(
    val activity: Activity,
    val policy: UserMenuBuilder,
    val host: ActionHost
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private class HeaderViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val titleView: TextView = v.findViewById(R.id.title)
    }

    private var headerText: String? = null
    var riders: List<RWUser> = emptyList()
        set(value) {
            field = value
            // Every assignment refreshes the whole list; no diff is computed.
            notifyDataSetChanged()
        }

    init {
        setHasStableIds(true)
    }

    fun setHeaderText(text: String?) {
        headerText = text
        notifyDataSetChanged()
    }

    private fun headerCount() = if (headerText != null) 1 else 0

    // A negative view type marks the header row.
    override fun getItemViewType(position: Int): Int {
        // With a header present, the header gets -1 and each rider gets its own list index; the
        // rider at position 3, for example, gets type 2.
        return position - headerCount()
    }

    override fun getItemCount(): Int = riders.size + headerCount()

    override fun getItemId(position: Int): Long {
        val riderIndex = position - headerCount()
        if (riderIndex < 0) {
            // The header's id is -1. Rider rows use the user id, which must be distinct per row
            // for stable ids.
            return riderIndex.toLong()
        }

        return riders[riderIndex].id.toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when {
            viewType >= 0 -> RiderViewHolder(
                activity.layoutInflater.inflate(
                    R.layout.row_simplified_recycler,
                    parent,
                    false
                )
            )
            else -> HeaderViewHolder(activity.layoutInflater.inflate(R.layout.row_header, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // For the header this index is -1; it is used only in the rider branch and in the log
        // message.
        val riderIndex = position - headerCount()
        when (holder) {
            is RiderViewHolder -> holder.bind(riders[riderIndex])
            is HeaderViewHolder -> {
                holder.titleView.text = headerText
            }

            else -> {
                Logger2.log("onBindViewHolder: unexpected holder of type ${holder.javaClass.name} for position $riderIndex")
            }
        }
    }

    private inner class RiderViewHolder(v: View) : NotificationViewHolderBase<RWUser>(v) {
        private var userMenu: UserMenuBuilder.UserMenu? = null

        init {
            v.setOnClickListener { openProfile() }
        }

        override fun onTitleClick(v: View) = openProfile()

        override fun onImageClick(v: View) = openProfile()

        private fun showAction(button: Button, action: UserAction?) {
            // The if serves as an expression: the title is set as a side effect only when the
            // action exists, and otherwise the button is hidden.
            button.visibility = if (action != null) {
                button.text = action.getTitle()
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        private fun openProfile() {
            val user = boundItem
            activity.startActivity(user.viewIntent)
        }

        override fun onPrimaryClick(v: View) {
            userMenu?.primaryAction?.start()
        }

        override fun onSecondaryClick(v: View) {
            userMenu?.secondaryAction?.start()
        }

        override fun onMenuClick(v: View) {
            val popup = PopupMenu(activity, v)

            // Each added MenuItem is paired with its action so the click listener can look it up.
            // A null menu gives an empty map and an empty popup.
            val menuActions = userMenu?.menuActions?.map {
                popup.menu.add(it.getTitle()) to it
            }?.toMap() ?: emptyMap()

            popup.setOnMenuItemClickListener { item ->
                menuActions[item]?.start()
                // Returning true marks the click as handled, even for an item with no mapped
                // action.
                true
            }
            popup.show()
        }

        override fun bindItem(item: RWUser) {
            // Requests a photo URL sized to the image view's current dimensions, and falls back to
            // the default profile photo when the user has no photo.
            loadImage(
                url = item.photo?.resizedUrl(imageView.width, imageView.height, false)
                    ?: item.defaultProfilePhoto
            )

            titleView.text = item.name
            whenView.text = item.displayLocation

            val menu = policy.buildMenu(item, host)
            showAction(primaryButton, menu.primaryAction)
            showAction(secondaryButton, menu.secondaryAction)
            menuButton.visibility = if (menu.menuActions.isEmpty()) View.GONE else View.VISIBLE
            // Stored so the click handlers run the actions of the rider currently bound to this
            // holder.
            userMenu = menu
        }
    }
}
