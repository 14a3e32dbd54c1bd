/*
 * Connects a route editor to file storage, preferences, formatting and the map. The companion
 * restores an editor from a JSON file in the offline planner directory. It falls back to a fresh
 * editor when that file is absent or when loading or setup fails, and it wires a new delegate to
 * the result. The delegate then answers the editor's callbacks. It saves the editor back to that
 * same file and backs the segment and mutation lists with lazily serialized stores in the same
 * directory. It also runs work on the main thread and pushes segments and POIs to its map layer.
 */
package app.planner.persist

import android.os.Handler
import android.os.Looper
import logging.Logger2
import kotlin.io.resolve
import app.main.RWAppHelper
import app.maps.prefs.RouteMapViewModel
import app.resources2.AppUtils
import app.storage.CachingList
import app.storage.JsonHolder
import app.storage.LazySerializedList
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.core.model.LatLng
import com.evdetor.mobile.core.model.LatLngBounds
import com.evdetor.mobile.core.model.RWConvertBase
import com.evdetor.mobile.fragments.maps.RWMap
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.planner.EditSegment
import com.evdetor.mobile.lib.model.planner.RoutingType
import com.evdetor.mobile.lib.util.CacheDirs
import com.evdetor.mobile.maps.layers.EditorLayer
import com.evdetor.mobile.maps.planner.models.RouteEditor
import com.evdetor.mobile.maps.planner.mutations.EditMutation
import nl.snp.mobile.R
import java.io.File
import java.io.OutputStreamWriter
import java.lang.ref.WeakReference
import java.nio.charset.Charset

class RouteEditorDelegate(
    editor: RouteEditor,
    mapModel: RouteMapViewModel
) : RouteEditor.RouteEditorDelegate {

    companion object EditorStore {
        /**
         * Links the delegate and editor both ways and records any earlier load error as lastError.
         * It then sets the surface-types lab flag inside a begin/end pair.
         */
        private fun createEditor(
            editor: RouteEditor,
            model: RouteMapViewModel,
            e: Exception?
        ): Pair<RouteEditorDelegate, RouteEditor> {
            val delegate = RouteEditorDelegate(editor, model)
            delegate.lastError = e
            editor.delegate = delegate

            editor.begin()
            editor.useSurfaceTypes = Account.get().labEnabled(Account.Labs.SurfaceTypes)
            editor.end()

            return delegate to editor
        }

        fun load(model: RouteMapViewModel): Pair<RouteEditorDelegate, RouteEditor> {
            var editor: RouteEditor? = null
            var error: Exception? = null
            try {
                // A missing file leaves editor null, which leads to a fresh editor further down
                // with no error recorded.
                val s = if (routeInProgressFile.exists()) routeInProgressFile else null
                editor = s?.reader(Charset.forName("UTF8"))?.use {
                    JsonHolder.json.decodeFromString(RouteEditor.serializer(), it.readText())
                }
            } catch (e: Exception) {
                // On a read or parse failure the planner directory is deleted, so the next load
                // finds no file, and the error is passed on to lastError.
                Logger2.error(e, "create: failed to load editor")
                clearSavedRoute()
                error = e
            }

            // If configuring the loaded editor throws, its saved data is cleared and the null
            // result falls through to the fresh-editor branch, which carries that error.
            return (if (editor != null) {
                try {
                    createEditor(editor, model, error)
                } catch (e: Exception) {
                    error = e
                    Logger2.error(e, "create: failed to configure loaded editor")
                    clearSavedRoute()
                    null
                }
            } else {
                null
            }) ?: run {
                Logger2.info("create: starting from scratch")
                createEditor(RouteEditor(), model, error)
            }
        }

        private val plannerDir: File
            get() = CacheDirs.getOfflineDir(RWAppHelper.instance).resolve("planner")

        private val routeInProgressFile: File
            get() = plannerDir.resolve("route_in_progress.json")

        /**
         * Deletes the whole planner directory, which holds both the editor file and every list
         * store that createStore creates there.
         */
        fun clearSavedRoute() {
            plannerDir.deleteRecursively()
        }
    }

    @Transient
    var lastError: Exception? = null

    @Transient
    private val editorRef: WeakReference<RouteEditor> = WeakReference(editor)

    /**
     * Bound to the main looper, so work posted from runOnMain runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun prefValue(pref: RouteEditor.EditorPref): Int {
        // Default visibility comes from the account, not from app preferences.
        if (pref == RouteEditor.EditorPref.DefaultVisibility) {
            return Account.get().defaultRouteVisibility
        }
        return AppUtils.readIntPrefApp(
            when (pref) {
                RouteEditor.EditorPref.RoutingType -> "com.evdetor.mobile.settings.PLANNER_ROUTING_TYPE"
                RouteEditor.EditorPref.LineColor -> "com.evdetor.mobile.settings.PLANNER_LINE_COLOR"
                else -> ""
            },
            when (pref) {
                RouteEditor.EditorPref.RoutingType -> RoutingType.CYCLING.ordinal
                RouteEditor.EditorPref.LineColor -> AppUtils.getColor(R.color.route_line)
                else -> -1
            }
        )
    }

    override fun summaryLines(distance: Double, smallDistance: Double, duration: Double?): List<String> {
        // Gives two or three lines: the big and small distances, each joined from its two split
        // parts, plus an estimated-time line only when duration is non-null.
        val big = RWConvertBase.getDistanceBigSplit(distance, RWConvertBase.RoundType.IfTen)
        val small = RWConvertBase.getDistanceSmallSplit(smallDistance, RWConvertBase.RoundType.IfTen)
        return listOfNotNull(
            "${big[0]}${big[1]}",
            "${small[0]}${small[1]}",
            duration?.let {
                // The duration is truncated to a whole Long before formatting, so 90.9 becomes 90.
                RWConvertBase.getDuration(it.toLong(), false, false, false)
            }?.let { durationText ->
                RWAppHelper.instance.getString(R.string.estimated_time, durationText)
            }
        )
    }

    /**
     * Overwrites the single in-progress file that load reads back, creating the planner directory
     * first.
     */
    override fun saveEditor(editor: RouteEditor) {
        plannerDir.mkdirs()
        OutputStreamWriter(routeInProgressFile.outputStream(), Charset.forName("UTF8")).use {
            it.write(JsonHolder.json.encodeToString(RouteEditor.serializer(), editor))
        }
    }

    override fun userSummary() = Account.get().userSummary

    override fun <T : Any> createStore(prefix: String): CachingList.ListBackend<T> {
        @Suppress("UNCHECKED_CAST")
        val type = if (prefix == "route_in_progress.segments") EditSegment::class.java else EditMutation::class.java
        return LazySerializedList(plannerDir, prefix, type)
    }

    override fun runOnMain(func: () -> Unit) {
        // Runs the function inline when already on the main thread; from any other thread it is
        // queued on the main handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            func()
        } else {
            handler.post { func() }
        }
    }

    override fun unionBounds(
        editor: RouteEditor,
        routeBounds: LatLngBounds
    ): LatLngBounds {
        // Keeps only the non-null, well-formed bounds among the route's bounds and the trace
        // segment's bounds.
        val useBounds = listOf(routeBounds, editor.traceSegment?.bounds).filter {
            it?.isWellFormed() ?: false
        }.map { it!! }

        // With neither usable, it falls back to a box around the current location grown by 300.
        // Otherwise it merges the kept bounds pairwise with including.
        return useBounds.ifEmpty {
            val currentLocation = LatLngBounds.Builder().include(currentLocation).build()
            listOf(currentLocation.grow(300.0))
        }.reduce { a, b ->
            a.including(b)
        }
    }

    @Transient
    val editorLayer = EditorLayer(editor, mapModel)

    /**
     * Adds the layer and pushes the current segments and POIs straight away, so the layer has data
     * before any later syncLayer.
     */
    fun attachTo(rwMap: RWMap, editor: RouteEditor) {
        rwMap.addLayer(editorLayer)
        editorLayer.notifyChanged(editor.segments, editor.pois)
    }

    override fun syncLayer(editor: RouteEditor) {
        editorLayer.notifyChanged(editor.segments, editor.pois)
    }

    fun detachFrom(rwMap: RWMap) {
        rwMap.removeLayer(editorLayer)
    }

    val currentLocation: LatLng
        get() = RWApp.getApp().getCurrentLatLng()
}
