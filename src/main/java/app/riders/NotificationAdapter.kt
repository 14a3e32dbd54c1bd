/*
 * Lists notifications as card rows and runs their actions. Each notification reaches
 * NotificationViewHolder through bind, so the base class records it as boundItem before the row is
 * filled. A row shows its title, age and image, and then either two action buttons or, once an
 * action has completed, its success text. Title and image taps open view intents built while
 * binding. Button taps send the action's HTTP request, and on success the action is stored on the
 * notification as completed and the row is bound again.
 */
package app.riders

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import app.resources2.AppUtils
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.lib.jobs.net.HttpClients
import com.evdetor.mobile.lib.model.notifications.CallToAction
import com.evdetor.mobile.lib.model.notifications.Notification
import com.evdetor.mobile.lib.util.toBoldSpans
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import nl.snp.mobile.R
import java.io.IOException
import java.util.Date

class NotificationAdapter(
    private val items: List<Notification>,
    context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater = LayoutInflater.from(context)

    init {
        // Stable ids come from each notification's id, so two notifications that share an id would
        // be treated as the same row.
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long {
        return items[position].id.toLong()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Every row uses this one layout, and viewType is not consulted.
        val view = inflater.inflate(R.layout.row_simplified_recycler, parent, false)
        return NotificationViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is NotificationViewHolder -> {
                // Calls bind rather than bindItem so that boundItem is set before the row is
                // filled.
                holder.bind(items[position])
            }
        }
    }


    class NotificationViewHolder(itemView: View) : NotificationViewHolderBase<Notification>(itemView) {
        /**
         * Rebuilt on every bind. It is null when the notification has no target, and then a tap
         * does nothing.
         */
        private var imageIntent: Intent? = null
        private var textIntent: Intent? = null

        /**
         * Hold the actions bound to the buttons so that a tap runs the action being shown. Both
         * become null once the notification is completed.
         */
        private var primaryCta: CallToAction? = null
        private var secondaryCta: CallToAction? = null

        override fun bindItem(item: Notification) {
            loadImage(item.getImageUrl())
            titleView.text = item.rich_title.toBoldSpans()
            // The receiver is the current time, so this shows how long ago the notification was
            // updated.
            whenView.text = Date().timeAgo(item.updated_at)

            // A completed action hides both buttons and replaces the rich title set above with the
            // success text, so the title assignment must come first.
            item.completed_cta?.let { completedCta ->
                bindPrimaryCta(null)
                bindSecondaryCta(null)
                titleView.text = completedCta.success_text.toBoldSpans()
            } ?: run {
                bindPrimaryCta(item.cta_primary)
                bindSecondaryCta(item.cta_secondary)
            }

            imageIntent = item.image_target?.let { AppUtils.newUriViewIntent(it.uri) }
            textIntent = item.text_target?.let { AppUtils.newUriViewIntent(it.uri) }
        }

        private fun bindPrimaryCta(cta: CallToAction?) {
            primaryCta = cta
            cta?.also { primaryButton.visibility = View.VISIBLE; primaryButton.text = it.label } ?: run { primaryButton.visibility = View.GONE }
        }

        private fun bindSecondaryCta(cta: CallToAction?) {
            secondaryCta = cta
            cta?.also { secondaryButton.visibility = View.VISIBLE; secondaryButton.text = cta.label } ?: run { secondaryButton.visibility = View.GONE }
        }

        override fun onTitleClick(view: View) { launchIntent(textIntent, view) }
        override fun onImageClick(view: View) { launchIntent(imageIntent, view) }
        override fun onPrimaryClick(view: View) { runCta(primaryCta, view) }
        override fun onSecondaryClick(view: View) { runCta(secondaryCta, view) }

        private fun launchIntent(intent: Intent?, view: View) {
            intent?.let {
                try {
                    // Any failure to start falls through to the retry below, and a failed retry is
                    // ignored.
                    view.context.startActivity(it)
                } catch (e: Exception) {
                    // Retry with the app's own scheme, restricted to this package
                    it.data?.also { data ->
                        try {
                            // Keeps the rest of the URI and changes only its scheme. The package
                            // restriction means only this app can receive the intent.
                            view.context.startActivity(AppUtils.newUriViewIntent(
                                data.buildUpon().scheme("rwgpsx").build()).apply {
                                `package` = RWApp.getApp().applicationInfo.packageName
                            })
                        } catch (e2: Exception) {
                        }
                    }
                }
            }
        }

        private fun runCta(cta: CallToAction?, view: View) {
            cta?.also {
                // Disabled while the request runs to block repeated taps. This code re-enables it
                // only on failure.
                view.isEnabled = false

                // Captured at tap time because the holder may be recycled to another notification
                // before the response arrives.
                val boundItem = this.boundItem
                HttpClients.getDefaultClient().newCall(it.makeRequest()).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        // OkHttp calls back off the main thread, so view changes are posted to it.
                        view.post { showFailure(view); view.isEnabled = true }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // A successful response is applied as completion on the UI thread; any
                        // other status is reported as a failure.
                        val ok = response.use { r -> r.isSuccessful }
                        view.post { if (ok) applyCompletion(boundItem, it) else { showFailure(view); view.isEnabled = true } }
                    }
                })
            }
        }

        private fun showFailure(view: View) {
            Toast.makeText(view.context, "Action Failed", Toast.LENGTH_LONG).show()
        }

        private fun applyCompletion(boundItem: Notification, completed: CallToAction) {
            // Stored on the notification itself so the completed state lasts when the row is
            // recycled and bound again. The row is redrawn only if it still shows that item.
            boundItem.completed_cta = completed
            if (boundItem == this.boundItem) bind(boundItem)
        }
    }
}
