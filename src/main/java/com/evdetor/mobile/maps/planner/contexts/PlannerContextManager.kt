/*
 * Keeps a stack of planner contexts for the route planning screen and implements PlannerHost, so
 * each context can reach the map, editor, view model and activity. The LinkedList's head is the
 * top of the stack. Pushing obscures the current top, then adds and reveals the new context.
 * Popping detaches the target and every context above it before revealing whatever is now on top.
 * Each push or pop ends by refreshing the undo and redo buttons, whose state the top context may
 * override. An AtomicBoolean rejects a push or pop that starts while another one is still running.
 */
package com.evdetor.mobile.maps.planner.contexts

import android.location.Location
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.evdetor.mobile.activity.RoutePlanningActivity
import app.maps.prefs.RouteMapViewModel
import app.ui.Padding
import app.ui.binding.ActivityPlanRouteBinding
import com.evdetor.mobile.core.async.jobs.RWAsyncJob
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.dialog_fragment.NotifyingDialogFragment
import com.evdetor.mobile.fragments.maps.RWMap
import com.evdetor.mobile.maps.layers.EditorLayer
import com.evdetor.mobile.maps.planner.models.RouteEditor
import logging.Logger2
import nl.snp.mobile.R
import java.util.Deque
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The map, model, editor and layer constructor parameters are passed out unchanged through the
 * PlannerHost properties near the end of the class.
 */
class PlannerContextManager(
    map: RWMap,
    mapModel: RouteMapViewModel,
    editor: RouteEditor,
    layer: EditorLayer,
    private val activity: RoutePlanningActivity,
    private val binding: ActivityPlanRouteBinding,
    private val setSearchEnabled: (Boolean) -> Unit
): PlannerHost {
    /**
     * Used as a deque whose head, index 0, is the top context; push inserts at the head, so higher
     * indices lie deeper in the stack.
     */
    private val contexts = LinkedList<PlannerContext>()
    /**
     * Set for the duration of a push or pop, so a context callback that pushes or removes during
     * that work is logged and ignored instead of changing the stack mid-update.
     */
    private val reentranceGuard = AtomicBoolean(false)

    private fun doPopContext(context: PlannerContext): Boolean {
        // Both an activity that is finishing and a context missing from the stack leave everything
        // untouched and return false.
        if (activity.isFinishing) {
            Logger2.debug("popContext: Refusing to pop during finish")
            return false
        }

        val target = contexts.indexOf(context)
        if (target < 0) {
            Logger2.warn("popContext: Unable to pop ${context::class.java.simpleName} because it isn't on the stack")
            return false
        }

        // Because index 0 is the top, this view spans the target and all contexts above it; with
        // stack [C, B, A] and target B at index 1 it covers C and B, and clearing the view removes
        // both from contexts.
        val popped = contexts.subList(0, target + 1)
        if (target != 0) {
            Logger2.info("popContext: Target context not on top: ${popped.joinToString(", ") { it::class.java.simpleName }}")
        }
        // Detaches from the top downward while the contexts are still in the list, then clears
        // them.
        popped.forEach(::detachContext)
        popped.clear()

        // Reveal comes after all the removals are finished
        peekOrNull(contexts)?.let(::revealContext)

        Logger2.debug("popContext: Resulting context stack: ${contexts.joinToString(", ") { it::class.java.simpleName }}")

        updateUndoRedoButtons()
        return true
    }

    private fun doPushContext(newContext: PlannerContext) {
        if (activity.isFinishing) {
            Logger2.debug("pushContext: Refusing to push during finish")
            return
        }

        // The old top stops receiving map feature events, but its view stays in the container
        // underneath the new one.
        peekOrNull(contexts)?.let(::obscureContext)

        contexts.push(newContext)
        // Adding before revealing puts the new view in the container before revealContext counts
        // children for the bottom shade.
        addContext(newContext)
        revealContext(newContext)

        Logger2.debug("pushContext: Resulting context stack: ${contexts.joinToString(", ") { it::class.java.simpleName }}")

        updateUndoRedoButtons()
        reentranceGuard.set(false)
    }

    private fun addContext(context: PlannerContext) {
        Logger2.debug("addContext ${context::class.java.simpleName}")

        context.contextView()?.let {
            Logger2.debug("  adding view $it")
            binding.vContextUi.addView(it)
        }
        updateContainerVisibility()

        context.didAdd()
    }

    private fun obscureContext(context: PlannerContext) {
        Logger2.debug("obscureContext ${context::class.java.simpleName}")

        context.didObscure()
        map.removeFeatureListener(context)
    }

    private fun revealContext(context: PlannerContext) {
        Logger2.debug("revealContext ${context::class.java.simpleName}")

        map.addFeatureListener(context)
        setSearchEnabled(context.allowsMapClicks())

        // The shade shows when the context asks for it, or when the context has no view of its own
        // while views of lower contexts still fill the container.
        val bottomShaded = context.let { ctx ->
            if (ctx.hasBottomShade() || (ctx.contextView() == null && binding.vContextUi.childCount > 0)) true
            else false
        }
        Logger2.debug("revealContext: bottomShaded: $bottomShaded (childCount ${binding.vContextUi.childCount})")
        binding.vBottomShade.visibility = if (bottomShaded) View.VISIBLE else View.GONE

        context.didReveal()
    }

    private fun detachContext(context: PlannerContext) {
        Logger2.debug("removeContext ${context::class.java.simpleName}")

        // willRemove runs while the view and map listener are still attached; didRemove runs only
        // after both are gone.
        context.willRemove()

        context.contextView()?.let {
            Logger2.debug("  removing view $it (childCount: ${binding.vContextUi.childCount})")
            binding.vContextUi.removeView(it)
            Logger2.debug("  removed view (childCount: ${binding.vContextUi.childCount})")
        }
        updateContainerVisibility()
        map.removeFeatureListener(context)
        context.didRemove()
    }

    fun reset() {
        // Removes every context directly, without taking the reentrance guard, then leaves a
        // cleared editor with a single MapClickContext.
        contexts.forEach(::detachContext)
        contexts.clear()
        editor.clear()
        pushContext(MapClickContext(this))
    }

    /**
     * Returns false when the stack is empty or the top context does not consume the press.
     */
    fun dispatchBack() = peekOrNull(contexts)?.consumesBackPress(false) ?: false

    /**
     * The top context gets the first chance; the editor acts only if the context does not consume
     * the request or the stack is empty.
     */
    fun redo() { peek()?.let{if (!it.consumesRedo(false)) editor.redo() } ?: editor.redo() }
    fun undo() { peek()?.let{if (!it.consumesUndo(false)) editor.undo()} ?: editor.undo() }

    override fun updateUndoRedoButtons() {
        val top = peekOrNull(contexts)
        // The top context may override what the editor allows; INVISIBLE rather than GONE keeps
        // the buttons' layout space.
        binding.vButtonUndo.visibility = run {
            val canUndo = editor.canUndo
            if (top != null) top.undoEnabled(canUndo)
            else canUndo
        }.let {
            if (it) View.VISIBLE
            else View.INVISIBLE
        }
        binding.vButtonRedo.visibility = run {
            val canRedo = editor.canRedo
            if (top != null) top.redoEnabled(canRedo)
            else canRedo
        }.let {
            if (it) View.VISIBLE
            else View.INVISIBLE
        }
    }

    override fun showError(message: String, alert: Boolean) {
        Logger2.warn("Error: $message")

        if (alert) {
            // Without alert the message is only logged.
            RoutePlanningActivity.ErrorDialog(actionHost).show()
        }
    }

    override fun removeContext(context: PlannerContext): Boolean =
        context.also { Logger2.debug("popContext: ${it::class.java.simpleName}") }.let {
            // A call made while a push or pop is running logs a RuntimeException and returns
            // false, leaving the stack unchanged.
            if (reentranceGuard.getAndSet(true)) {
                try {
                    throw RuntimeException("Reentrance into popContext is forbidden.")
                } catch (e: RuntimeException) {
                    Logger2.error(e)
                }
                false
            } else doPopContext(it).also { reentranceGuard.set(false) }
        }

    override fun pushContext(context: PlannerContext) =
        context.also { Logger2.debug("pushContext: ${it::class.java.simpleName}") }.let {
            // Same guard as removeContext, but a rejected push simply returns.
            if (reentranceGuard.getAndSet(true)) {
                try {
                    throw RuntimeException("Reentrance into pushContext is forbidden.")
                } catch (e: RuntimeException) {
                    Logger2.error(e)
                }
            } else doPushContext(it).also { reentranceGuard.set(false) }
        }

    override fun showToast(text: String) {
        val parent = activity.findViewById<ViewGroup>(R.id.v_planner_toast)
        // The inflation result, with its v_text set, becomes the toast's view, shown at the bottom
        // and raised by planner_toast_offset.
        val root = activity.layoutInflater.inflate(R.layout.view_planner_toast, parent)
        val vText = root.findViewById<TextView>(R.id.v_text)
        vText.text = text

        val offset = context.resources.getDimensionPixelSize(R.dimen.planner_toast_offset)
        val toast = Toast(context).also {
            it.duration = Toast.LENGTH_LONG
            it.view = root
            it.setGravity(Gravity.BOTTOM, 0, offset)
        }
        toast.show()
    }

    /**
     * Null unless the top context implements NotifyingDialogFragment.Listener.
     */
    val topDialog get() = peek() as? NotifyingDialogFragment.Listener

    override val actionHost get() = activity.actionHost
    override val scope get() = activity.lifecycleScope
    override val context get() = activity
    override val editor = editor
    override val editorLayer = layer
    override val rootView get() = binding.vRoot
    override val map = map
    override val viewModel = mapModel

    /**
     * Does nothing when the activity has no view with that id.
     */
    override fun setViewVisibility(viewId: Int, visibility: Int) =
        activity.findViewById<View>(viewId)?.let { it.visibility = visibility } ?: Unit

    override fun openEditPanel() = activity.showPanel("EditContext")
    override fun closeEditPanel() = activity.hidePanel("EditContext")

    /**
     * Ignored when the stack is empty.
     */
    override fun addNamedLocation(name: String, location: LatLng) = peek()?.onLocationNamed(name, location) ?: Unit
    override fun requestLocation(callback: (location: Location?) -> Unit) = activity.requestLocation(callback)

    override fun isCurrent(context: PlannerContext) = peek() === context
    override fun showProgress() = activity.showProgress()
    override fun hideProgress() = activity.hideProgress()

    override fun adjustMapPadding(horizontal: Int, vertical: Int) {
        viewModel.mapPadding.value = Padding(horizontal, vertical, horizontal, vertical)
    }

    override fun clearSelection() {
        viewModel.selectedLocation.value = null
    }

    override fun hasPendingWork() = isTopContextBusy()
    override fun showLocation(locationName: String, location: LatLng) = addNamedLocation(locationName, location)

    /**
     * Pops every context above the bottom one.
     */
    override fun dismissAll() {
        // The bottom context sits at the last index, so popping the one just above it removes
        // everything higher too; with four contexts, index 2 is popped and only index 3 remains.
        // With fewer than two contexts nothing happens.
        contexts.getOrNull(contexts.size - 2)?.let { removeContext(it) }
    }

    override fun refreshState() = updateUndoRedoButtons()

    /**
     * LinkedList.peek returns null on an empty list, so an empty stack counts as not busy.
     */
    override fun isTopContextBusy() = contexts.peek()?.isBusy() ?: false

    private fun updateContainerVisibility() {
        val container = binding.vContextUi
        container.visibility = if (container.childCount > 0) View.VISIBLE else View.GONE
    }

    private fun peek() = peekOrNull(contexts)

    companion object {
        // Checks emptiness first, so callers get null for an empty deque.
        private fun <E> peekOrNull(dq: Deque<E>): E? = if (dq.isEmpty()) null else dq.peek()
    }
}
