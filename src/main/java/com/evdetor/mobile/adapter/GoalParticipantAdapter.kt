/*
 * Lists goal participants with two row layouts: one for invited entries and one with rank and
 * progress. Both come in a Normal or Profile mode that is fixed at construction. getRowType picks
 * the layout from the participant's status, and getView reuses a row only when its holder matches
 * that layout and mode. bindRow then fills the holder, first by row type and then by mode.
 */
package com.evdetor.mobile.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.main.RWAppHelper
import app.ui.ImageLoader
import com.evdetor.mobile.lib.model.goals.GoalParticipant
import java.util.Locale
import nl.snp.mobile.R

internal class GoalParticipantAdapter(
    private var participants: List<GoalParticipant>,
    private val mode: Mode,
) : BaseAdapter() {
    private enum class Type { Normal, Invited }

    enum class Mode {
        Normal,
        Profile
    }

    private val inflater = RWAppHelper.instance
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Returns null instead of throwing for positions outside the list, and getItemId turns that
     * null into -1.
     */
    override fun getItem(position: Int): GoalParticipant? = participants.getOrNull(position)

    override fun getCount(): Int = participants.size

    override fun getItemId(position: Int): Long {
        return getItem(position)?.id?.value?.toLong() ?: -1
    }

    override fun getItemViewType(position: Int): Int {
        return getRowType(getItem(position))
    }

    override fun getViewTypeCount(): Int = 2

    /**
     * The returned numbers also index into Type, so 0 must stay Normal and 1 Invited. Both must
     * stay below getViewTypeCount.
     */
    private fun getRowType(participant: GoalParticipant?): Int {
        return when (participant?.status) {
            GoalParticipant.Status.Invited -> 1
            else -> 0
        }
    }

    /**
     * Normal rows inflate a layout chosen by mode and get a ProgressHolder. Invited rows use one
     * layout for both modes and get only a BaseHolder.
     */
    private fun createRowView(type: Type, parent: ViewGroup): View? =
        when (type) {
            Type.Normal -> {
                val view =
                    when (mode) {
                        Mode.Normal -> inflater.inflate(R.layout.row_goal, parent, false)
                        Mode.Profile -> inflater.inflate(R.layout.row_goal_profile, parent, false)
                    }
                view.tag = ProgressHolder(view, type, mode)
                view
            }

            Type.Invited -> {
                val view = inflater.inflate(R.layout.row_goal_inactive, parent, false)
                view.tag = BaseHolder(view, type, mode)
                view
            }
        }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val participant = participants[position]
        val type = Type.values()[getRowType(participant)]

        // Checking both type and mode keeps bindRow's ProgressHolder cast from failing on a
        // recycled row of the other layout.
        val view = convertView
            ?.takeIf { (it.tag as? BaseHolder)?.run { type == this.type && mode == this.mode } == true }
            ?: createRowView(type, parent)!!
        bindRow(view, participant, type)
        return view
    }

    private fun bindRow(view: View, participant: GoalParticipant, type: Type) {
        val holder = view.tag as BaseHolder

        when (type) {
            Type.Normal -> {
                val progressHolder = holder as ProgressHolder
                progressHolder.badgeText.text = String.format(Locale.US, "#%d", participant.rank)
                // The bar is scaled from its own max. For example, max 100 and percentage 0.456
                // give 45, because toInt truncates.
                progressHolder.progressBar.progress =
                    (progressHolder.progressBar.max * participant.percentage).toInt()

                // In Profile mode, a participant who is no longer active shows completed or
                // goal_ended instead of progress text. Any status other than Completed counts as
                // ended.
                when {
                    mode == Mode.Profile &&
                        participant.status != GoalParticipant.Status.Active -> {
                        val textId =
                            if (participant.status == GoalParticipant.Status.Completed) R.string.completed else R.string.goal_ended
                        progressHolder.progressText.setText(textId)
                    }

                    else -> {
                        // The value comes from the optional goalParams map, so a missing map or
                        // key leaves the text null.
                        progressHolder.progressText.text =
                            participant.goalParams?.get("progress_text")
                    }
                }
                holder.trailerView.text = participant.goalParams?.get("trailer")
            }

            Type.Invited -> {
                holder.trailerView.setText(R.string.tap_to_join)
            }
        }

        when (mode) {
            Mode.Normal -> {
                holder.titleView.text = participant.user?.name

                // The photo URL is requested at the icon's current width and height. Layouts
                // without an icon view skip this step.
                holder.icon?.run {
                    ImageLoader.loadUrl(
                        participant.user?.photoUrl(
                            this.width,
                            this.height
                        )
                    ).into(this)
                }
            }

            Mode.Profile -> {
                holder.titleView.text = participant.goal?.name
            }
        }
    }

    private open class BaseHolder(
        view: View,
        val type: Type,
        val mode: Mode,
    ) {
        val trailerView: TextView = view.findViewById(R.id.trailer)
        val titleView: TextView = view.findViewById(R.id.title)
        /**
         * Nullable because findViewById returns null when the inflated layout has no view with
         * this id.
         */
        val icon: ImageView? = view.findViewById(R.id.icon)
    }

    private class ProgressHolder(view: View, type: Type, mode: Mode) : BaseHolder(view, type, mode) {
        val badgeText: TextView = view.findViewById(R.id.badge_text)
        val progressBar: ProgressBar = view.findViewById(R.id.progress)
        val progressText: TextView = view.findViewById(R.id.progress_text)
    }
}
