/*
 * Shows a list of action choices for a map location and hands control to the context of the choice
 * the user picks. When added, it starts watching camera updates and dismisses itself as soon as
 * the user moves the map. It also moves the camera to the location. With zero or one choice it
 * acts at once and shows no list. Choices are grouped by type: a single type gives a flat sorted
 * list of at most five rows, while several types give one row per type. Removal cancels the
 * watcher, removes the divider and hides the list.
 */
package com.evdetor.mobile.maps.planner.contexts

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.resources2.AppUtils

import app.maps.prefs.CameraInfo
import app.maps.prefs.CameraMove

import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.RWConvertBase
import com.evdetor.mobile.fragments.maps.RWMap
import com.evdetor.mobile.maps.planner.contexts.ActionChoice.Type
import com.evdetor.mobile.view_models.maps.CameraState
import androidx.recyclerview.widget.DividerItemDecoration

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import kotlin.math.max

import nl.snp.mobile.R

class ChooseActionContext(host: PlannerHost, private val choices: List<ActionChoice>, private val location: LatLng) : PlannerContext(host) {
    /**
     * Set only while groupedChoices is first evaluated, and read after that in showChoices, so it
     * is valid only once the lazy list exists.
     */
    private var flatMode = false
    private var collectJob: Job? = null
    private var dividerDecoration: RecyclerView.ItemDecoration? = null

    /**
     * showDistance carries flatMode, so distance text and the marker icon appear only in flat
     * lists.
     */
    private class ChoiceItem(val choice: ActionChoice, val showDistance: Boolean)
    private class ChoiceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.v_title)
        val iconView: ImageView = itemView.findViewById(R.id.v_icon)
    }

    private class ChoiceAdapter(private val items: List<ChoiceItem>, private val onClick: (ActionChoice) -> Unit) : RecyclerView.Adapter<ChoiceViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, i: Int): ChoiceViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_action_choice, parent, false)
            return ChoiceViewHolder(view)
        }

        override fun onBindViewHolder(holder: ChoiceViewHolder, i: Int) {
            val item = items[i]

            // For example, a title plus a distance in miles becomes the title, a space, the
            // distance, a space and "mi", because any unit containing "mile" is shortened.
            val titleBuilder = StringBuilder(item.choice.title)
            if (item.showDistance)
                item.choice.distance?.let { distance ->
                    val parts = RWConvertBase.getDistanceBigSplit(distance, RWConvertBase.RoundType.One)
                    val distanceStr = parts[0]
                    var units = parts[1]
                    if (units.contains("mile")) units = "mi"
                    titleBuilder.append(" ").append(distanceStr).append(" ").append(units)
                }
            holder.titleView.text = titleBuilder.toString()

            // Both branches set visibility so a reused row never keeps an icon from an earlier
            // bind.
            val iconRes = if (item.showDistance) item.choice.markerRes else null
            if (iconRes != null) {
                holder.iconView.setImageResource(iconRes)
                holder.iconView.visibility = View.VISIBLE
            } else {
                holder.iconView.visibility = View.GONE
            }

            holder.itemView.setOnClickListener { onClick(item.choice) }
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }

    private val choiceListId = R.id.v_action_choice_list
    private val choiceList = host.rootView.findViewById(choiceListId) as RecyclerView

    /**
     * Grouping uses a LinkedHashMap, so types keep the order they first appear in. When the list
     * holds a single type, it is built in flat mode.
     */
    private val groupedChoices: List<ActionChoice> by lazy {
        val dict: MutableMap<Type, MutableList<ActionChoice>> = LinkedHashMap()
        choices.forEach { choice ->
            dict.getOrPut(choice.type) { mutableListOf() }.add(choice)
        }

        // For example, types A, A, B give two keys and a grouped list. Types A, A give one key and
        // a flat, limited list.
        if (dict.size == 1) {
            flatMode = true
            limitChoices(dict.values.first())
        } else {
            buildGroupedChoices(dict)
        }
    }

    private fun buildGroupedChoices(dict: Map<Type, List<ActionChoice>>): List<ActionChoice> {
        val results: MutableList<ActionChoice> = ArrayList(dict.size)
        // Each type gets one row, ordered by Type ordinal. A type with several choices becomes a
        // row titled with pluralTitle that opens a nested context over just that group, and the
        // nested context then sees a single type and runs flat.
        val entries = dict.toList().sortedBy { it.first.ordinal }
        entries.forEach { entry ->
            val list = entry.second
            var choice = list.first()
            if (list.size != 1) {
                choice = ActionChoice(choice.type, ChooseActionContext(host, list, location), choice.pluralTitle)
            }
            results.add(choice)
        }
        return results
    }

    private fun limitChoices(choices: List<ActionChoice>): List<ActionChoice> {
        // Sorted by type ordinal, then distance, then title. Kotlin's compareBy orders a null
        // distance before any non-null one.
        var newChoices: List<ActionChoice> = choices.sortedWith(compareBy<ActionChoice>({ it.type.ordinal }, { it.distance }, { it.title }))
        val maxSize = 5
        val numToShow = maxSize - 1
        // For example, 7 choices show the first 4 plus a MORE row whose nested context holds the
        // remaining 3. Exactly 5 choices are shown as they are.
        if (newChoices.size > maxSize) {
            newChoices = newChoices.take(numToShow) + ActionChoice(Type.MORE, ChooseActionContext(host, newChoices.drop(numToShow), location))
        }
        return newChoices
    }

    private fun showChoices() {
        val choiceItems = groupedChoices.map { ChoiceItem(it, flatMode) }

        choiceList.layoutManager = LinearLayoutManager(host.context, RecyclerView.VERTICAL, false)
        choiceList.adapter = ChoiceAdapter(choiceItems) {
            handleChoice(it)
        }
        // The divider is kept so didRemove can take it off again. Without that, each showing would
        // stack another decoration on the same RecyclerView.
        val drawable = AppUtils.getDrawable(R.drawable.divider_horizontal_1px_medium)
        if (drawable != null) {
            val divider = DividerItemDecoration(host.context, RecyclerView.VERTICAL)
            divider.setDrawable(drawable)
            choiceList.addItemDecoration(divider)
            dividerDecoration = divider
        }
    }

    override fun didAdd() {
        super.didAdd()

        // Only user-driven camera moves pass MoveFlow, so any pan or zoom by the user dismisses
        // this context.
        collectJob = MoveFlow(host.viewModel.idleState)
            .onEach { dismissSelf() }
            .launchIn(host.scope)

        // Zooms to at least level 14 and keeps a closer current zoom.
        host.viewModel.cameraCommands.trySend(CameraMove(location, max(host.map.getCurrentZoom(), 14.0), false))
        // With no choices, handleChoice just removes this context. With one choice, it goes
        // straight to that choice's context.
        if (choices.size <= 1) {
            handleChoice(choices.getOrNull(0))
        } else {
            showChoices()
            host.setViewVisibility(choiceListId, View.VISIBLE)
        }
    }

    override fun didRemove() {
        collectJob?.cancel()
        dividerDecoration?.let { choiceList.removeItemDecoration(it) }
        dividerDecoration = null
        host.setViewVisibility(choiceListId, View.GONE)
        super.didRemove()
    }

    private fun handleChoice(choice: ActionChoice?) {
        // The next context is pushed only if removal succeeded, so a second tap after dismissal
        // pushes nothing.
        if (host.removeContext(this))
            choice?.context?.let { host.pushContext(it) }
    }

    private fun dismissSelf() {
        host.removeContext(this)
    }

    override fun onFeatureLongPress(map: RWMap, location: LatLng, features: Set<RWMap.MapFeature>): Boolean {
        dismissSelf()
        return true
    }

    override fun onCancel() {
        dismissSelf()
    }

    override fun onBackPressed(): Boolean {
        dismissSelf()
        // The context is dismissed but the back press is still reported as not consumed.
        return false
    }

    /**
     * Touches are never consumed here.
     */
    override fun onTouchUp(isSecondary: Boolean) = false
    override fun onTouchDown(isSecondary: Boolean) = false

    // Passes on only the camera updates caused by the user moving the map
    private class MoveFlow(private val source: Flow<CameraInfo?>): Flow<CameraInfo?> {
        override suspend fun collect(collector: FlowCollector<CameraInfo?>) {
            source.collect(MoveFilter(collector))
        }

        /**
         * Null values and every camera state other than UserMoving are dropped.
         */
        private class MoveFilter(private val downstream: FlowCollector<CameraInfo?>): FlowCollector<CameraInfo?> {
            override suspend fun emit(value: CameraInfo?) {
                if (value?.state == CameraState.UserMoving) downstream.emit(value)
            }
        }
    }

    override fun shouldDimMap(): Boolean {
        return true
    }

    companion object
}
