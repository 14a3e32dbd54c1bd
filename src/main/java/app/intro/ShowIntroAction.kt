/*
 * Runs a guided intro as a series of modal dialogs, while a parallel coroutine keeps a highlight
 * on the host view aimed at the current item. parseIntent decides from the URI fragment whether
 * the intro should start. perform drives the steps on the main dispatcher and publishes each item
 * through a state flow, which keepViewUpdated combines with the host view. When the step loop
 * ends, the highlight is hidden, the last chosen step is passed to info, and the result carries
 * that step.
 */
package app.intro

import android.content.Intent
import kotlin.reflect.KSuspendFunction0
import android.net.Uri
import android.view.View
import actionhost.ActionHost
import com.evdetor.mobile.actions.Action
import com.evdetor.mobile.actions.intro.IntroItem
import com.evdetor.mobile.dialog_fragment.NotifyingDialogFragment
import com.evdetor.mobile.dialog_fragment.SimpleAlertDialogFragment
import kotlin.reflect.KFunction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import nl.snp.mobile.R

class ShowIntroAction(host: ActionHost, private val info: IntroInfo) : Action(host) {
    companion object {
        fun parseIntent(intent: Intent): ParsedIntent {
            val uri = intent.data
            return if (uri?.fragment == "startIntro") {
                // Works on a copy so the caller's intent keeps its data, and resets the fragment
                // so the cleaned intent no longer carries the start marker.
                val cleaned = Intent(intent).also { it.data = it.data?.buildUpon()?.fragment("")?.build() }
                ParsedIntent(true, cleaned)
            } else {
                ParsedIntent(false, intent)
            }
        }

        class ParsedIntent(
            val startIntro: Boolean,
            val cleanedIntent: Intent
        )
    }

    class IntroStep(
        private val item: IntroItem,
        val button: IntroItem.ButtonConfig,
    )

    class PerformResult(action: Action, private val step: IntroStep?) : HandleResult.ActiveJobs(action)

    private suspend fun keepViewUpdated(items: Flow<IntroItem?>) {
        /**
         * Re-runs whenever the non-null host view or the current item changes; collect suspends
         * until perform cancels this coroutine.
         */
        host.getHostViewFlow().filterNotNull().combine(items) { view, item ->
            val hilight = info.findHighlight(view)
            val target = item?.createView(view)?.also {
                // A completed item's view is clicked automatically.
                if (item.isComplete()) {
                    it.performClick()
                }
            }
            hilight?.highlight(target, item?.padding)
        }.collect()
    }

    private suspend fun perform(): HandleResult {
        val items = MutableStateFlow<IntroItem?>(null)
        var lastStep: IntroStep? = null

        withContext(Dispatchers.Main) {
            coroutineScope {
                val viewUpdater = launch { keepViewUpdated(items) }

                val main = launch {
                    // Loop through the items until the dialog is dismissed
                    val itemInfo = info.getSteps()
                    // Null means stop. The loop also ends when the index runs past the list: with
                    // 3 steps, Next on index 2 gives 3, getOrNull returns null and the loop
                    // breaks.
                    var nextIndex: Int? = 0
                    while(isActive && nextIndex != null) {
                        val item = itemInfo.getOrNull(nextIndex) ?: break
                        items.value = item

                        // isLast is true only on the final index, so the item can build different
                        // buttons there.
                        val result = showDialog(item, nextIndex == itemInfo.lastIndex)
                        lastStep = IntroStep(item, result)

                        // Any behavior not matched here shows the same step again.
                        nextIndex = when(result.behavior) {
                            IntroItem.ButtonBehavior.Next -> nextIndex + 1
                            IntroItem.ButtonBehavior.StartOver -> 0
                            IntroItem.ButtonBehavior.Dismiss -> null
                            else -> nextIndex
                        }
                    }
                }

                // Once main job is finished, we are done
                main.join()
                // The updater never completes on its own, so without this cancel coroutineScope
                // would never return.
                viewUpdater.cancel()
            }

            val view = host.getHostView()
            // Done after the updater is cancelled, so no later emission can reposition the
            // highlight.
            info.findHighlight(view)?.visibility = View.GONE
            info.onStepChanged(view, lastStep)
            view
        }

        return PerformResult(this, lastStep)
    }

    private suspend fun showDialog(item: IntroItem, isLast: Boolean): IntroItem.ButtonConfig {
        val nextButton = item.createNextButton(isLast)
        val dismissButton = item.createDismissButton(isLast)

        val dialogInfo = SimpleAlertDialogFragment.DialogInfo(
            item.descriptionRes,
            item.titleRes,
            dismissButton.textRes,
            nextButton.textRes,
            null,
            null,
            R.style.AlertDialog_RWGPS_NoDim
        )
        val dialog = SimpleAlertDialogFragment.newInstance(dialogInfo)
        // Not cancelable, so only a button click closes the dialog.
        dialog.isCancelable = false

        val result = showDialog(dialog, actionName)

        // Only a positive click maps to the next button; any other dismissal maps to the dismiss
        // button.
        return if (result.dismissClick == NotifyingDialogFragment.DismissClick.Positive) {
            nextButton
        } else {
            dismissButton
        }
    }

    override val handler: KSuspendFunction0<HandleResult> = ::perform

}
