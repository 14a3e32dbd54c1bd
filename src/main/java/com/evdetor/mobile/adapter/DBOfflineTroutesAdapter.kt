/*
 * Fills a list of offline troutes from a database cursor and overlays live download-task status on
 * each row. newView gives every row a DBOTrouteTag holder. bindView registers that holder in
 * tagByTroute under the troute it now shows and paints it from the cached TaskStatusInfo.
 * updateInfos stores incoming infos and repaints only the rows currently bound to those ids.
 * Clicks on a row's controls are traced to the row's holder and passed to the Listener.
 */
package com.evdetor.mobile.adapter

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import app.database.TrouteDao
import app.resources2.AppUtils
import app.selection.TrouteClickListener
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId
import com.evdetor.mobile.service.offline_task.OfflineTask
import com.evdetor.mobile.service.offline_task.OfflineTask.TaskStatusInfo
import logging.Logger2
import nl.snp.mobile.R

class DBOfflineTroutesAdapter(
    context: Activity,
    listener: Listener,
    popupListListener: TrouteClickListener
) : TrouteCursorAdapter(context, popupListListener) {
    private val listener: Listener = listener

    interface Listener {
        fun onRemove(localId: TrouteLocalId)
        fun onPause(localId: TrouteLocalId)
        fun onNavigate(localId: TrouteLocalId)
    }

    /**
     * Adapter-wide flag, read only by stateFrom when a troute has no task info; changing it does
     * not repaint rows by itself.
     */
    private var paused: Boolean = false
    val isPaused: Boolean
        get() = paused

    fun setPaused(p: Boolean) {
        paused = p
    }

    /**
     * Last known task info per troute; it outlives row recycling, so a row bound later still shows
     * the current status.
     */
    private val infoByTroute: MutableMap<TrouteLocalId, TaskStatusInfo> = mutableMapOf()
    /**
     * Maps each troute to the holder currently showing it, so updateInfos can repaint just that
     * row.
     */
    private val tagByTroute: MutableMap<TrouteLocalId, DBOTrouteTag> = mutableMapOf()

    private enum class TagState { Queued, Paused, Running, Failure, Done }
    /**
     * The status container is tagged with the holder so onClick can find the row; the container
     * and all three buttons report clicks to the adapter.
     */
    private inner class DBOTrouteTag(cv: View) : TrouteViewHolder(cv, this@DBOfflineTroutesAdapter) {
        private val statusView = cv.findViewById<TextView>(R.id.v_status)
        private val progressBar = cv.findViewById<ProgressBar>(R.id.v_progress)

        private val pauseButton = cv.findViewById<Button>(R.id.v_button_pause)
        private val removeButton = cv.findViewById<Button>(R.id.v_button_remove)
        private val navigateButton = cv.findViewById<Button>(R.id.v_button_navigate)

        init {
            cv.findViewById<ViewGroup>(R.id.v_status_container).let {
                it.tag = this
                it.setOnClickListener(this@DBOfflineTroutesAdapter)
            }

            pauseButton.setOnClickListener(this@DBOfflineTroutesAdapter)
            removeButton.setOnClickListener(this@DBOfflineTroutesAdapter)
            navigateButton.setOnClickListener(this@DBOfflineTroutesAdapter)
        }

        /**
         * Example with no info: a troute that is not download-paused and still needs downloading
         * gives Queued, or Failure if the adapter is paused; a troute missing from TrouteDao gives
         * Done, since both comparisons are false for null.
         */
        fun stateFrom(info: TaskStatusInfo?): TagState {
            return when (info?.state) {
                null -> {
                    // no task info: derive the state from the stored troute
                    val troute = TrouteDao.findById(localId)
                    if (troute?.isDownloadPaused == true) TagState.Paused
                    else if (troute?.doesNotNeedDownloaded == false) {
                        if (!isPaused) TagState.Queued else TagState.Failure
                    } else TagState.Done
                }
                OfflineTask.State.Queued -> TagState.Queued
                OfflineTask.State.Paused -> TagState.Paused
                OfflineTask.State.Running -> TagState.Running
                // A finished task that carries a failure is shown as Failure, not Done.
                OfflineTask.State.Done -> if (info.failure != null) TagState.Failure else TagState.Done
            }
        }

        fun updateFromInfo(info: TaskStatusInfo?) {
            val state = stateFrom(info)

            Logger2.debug("updateFromInfo $info, state: $state")

            when (state) {
                TagState.Queued -> statusView.setText(R.string.queued)
                TagState.Paused -> statusView.setText(R.string.paused)
                TagState.Running -> statusView.text = info?.message
                TagState.Failure -> {
                    val textId =
                        info?.failure?.messageRes ?: R.string.other_failed
                    statusView.text = AppUtils.getString(textId)
                }
                TagState.Done -> statusView.text = null
            }

            progressBar.visibility = if (state == TagState.Running) View.VISIBLE else View.GONE
            // Progress is updated whenever info exists, even while the bar is hidden; a negative
            // value such as -1 makes the bar indeterminate.
            if (info != null) {
                val progress = info.progress
                progressBar.isIndeterminate = progress < 0
                progressBar.progress = progress
            }

            if(state == TagState.Done || state == TagState.Failure) {
                removeButton.setText(R.string.remove)
            } else {
                removeButton.setText(R.string.cancel)
            }

            statusView.visibility = if (state == TagState.Done) View.GONE else View.VISIBLE

            // pause button
            pauseButton.visibility = if (state == TagState.Done) View.GONE else View.VISIBLE
            // Paused shows "resume", Failure shows "retry", and Queued or Running shows "pause".
            val pauseStringId = when (state) {
                TagState.Paused -> R.string.resume
                TagState.Failure -> R.string.retry
                else -> R.string.pause
            }
            pauseButton.setText(pauseStringId)
            // Rows without task info cannot use this button, even when they show Failure or
            // Queued.
            pauseButton.isEnabled = info != null

            // navigate button
            navigateButton.visibility = if (state != TagState.Done) View.GONE else View.VISIBLE
        }
    }

    override fun bindView(view: View, context: Context, cursor: Cursor) {
        val holder = view.tag as DBOTrouteTag
        // Removes the old mapping only if it still points to this holder, so a row that has since
        // taken over that troute is not unregistered.
        holder.localId?.let { if (tagByTroute[it] === holder) tagByTroute.remove(it) }
        super.bindView(view, context, cursor)
        // Registered after super.bindView, using the id the holder holds after that call.
        tagByTroute[holder.localId] = holder
        holder.updateFromInfo(infoByTroute[holder.localId])
    }

    override fun newView(context: Context, cursor: Cursor, parent: ViewGroup) =
        inflater.inflate(R.layout.row_troute_offline, parent, false).apply {
            tag = DBOTrouteTag(this)
        }

    override fun onClick(v: View) {
        // The menu button keeps the base adapter's handling.
        if (v.id == R.id.menu) {
            super.onClick(v)
            return
        }

        // Walks up the parent chain until it reaches a view tagged with a DBOTrouteTag, such as
        // the status container or the row root.
        var holder: DBOTrouteTag? = v.tag as? DBOTrouteTag
        var p: ViewParent? = v.parent
        while (p != null && holder == null) {
            holder = (p as? View)?.tag as? DBOTrouteTag
            p = p.parent
        }

        // Clicks that do not belong to any offline row go to the base handler.
        if (holder == null) {
            super.onClick(v)
            return
        }

        when (v.id) {
            R.id.v_status_container -> {
                Logger2.debug("Ignoring offline row status container click")
            }
            R.id.v_button_pause -> listener.onPause(holder.localId)
            R.id.v_button_remove -> {
                // pause a running download before removing it
                if (infoByTroute[holder.localId]?.state == OfflineTask.State.Running) {
                    listener.onPause(holder.localId)
                }

                listener.onRemove(holder.localId)
            }
            R.id.v_button_navigate -> listener.onNavigate(holder.localId)
        }
    }

    fun updateInfos(infos: List<TaskStatusInfo>) {
        Logger2.debug("updateInfos: $infos")
        for (info in infos) {
            // Unchanged infos cause no repaint; ids without a bound row only update the cache and
            // are painted at their next bindView.
            if (info != infoByTroute[info.localId]) {
                infoByTroute[info.localId] = info
                tagByTroute[info.localId]?.updateFromInfo(info)
            }
        }
    }
}
