/*
 * Keeps offline route downloads in sync: it queues every route the database flags as a task, runs
 * unfinished tasks one at a time on a background coroutine, deletes map tiles listed for removal,
 * then loops until nothing runnable is left. Progress goes one of two ways: to a bound client's
 * SyncListener, posted on the main thread, or, when no listener is set, to a foreground
 * notification. The tasks map is shared by the sync coroutine, binder calls and state observers,
 * so each access to it is wrapped in synchronized(tasks). startSync is called from onCreate,
 * onStartCommand and binder actions; it always requeues, but launches a new loop only when no job
 * is active.
 */
package com.evdetor.mobile.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import app.database.TileCache
import app.database.TrouteDao
import logging.Logger2
import app.main.RWAppHelper
import app.resources2.AppUtils
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.activity.BaseHomeActivity
import com.evdetor.mobile.activity.DrawerHomeActivity
import com.evdetor.mobile.fragments.maps.RWMap
import com.evdetor.mobile.lib.model.misc.iterator
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId
import com.evdetor.mobile.lib.util.observe
import com.evdetor.mobile.output.RWNotification
import com.evdetor.mobile.service.offline_task.OfflineTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import nl.snp.mobile.R
import kotlin.math.roundToInt

class OfflineSyncService : LifecycleService() {
    companion object {
        /**
         * Does nothing while the app is offline, since findNextTask would return no task anyway.
         */
        fun startIfNeeded(c: Context) {
            if (!RWAppHelper.isOffline) {
                c.startService(AppUtils.newActivityIntent(OfflineSyncService::class.java))
            }
        }
    }

    /**
     * publish posts every callback through a main-looper handler, so implementations run on the
     * main thread.
     */
    interface SyncListener {
        fun onProgress(message: String, progress: Int)
        fun onTasksChanged(tasks: List<OfflineTask.TaskStatusInfo>)
        fun onFinished()
        fun onStarted()
    }

    inner class SyncBinder : Binder() {
        /**
         * Any call, even with null, removes the foreground notification; it returns on the next
         * showProgress made while no listener is set. A client that binds after sync began gets
         * onStarted replayed and the current task list.
         */
        fun setListener(l: SyncListener?) {
            listener = l
            foregroundNotifier.hideForeground()
            if (syncStarted && l != null) {
                l.onStarted()
            }
            publishTaskStates()
        }

        fun toggleTaskPause(id: TrouteLocalId) {
            // Copies the tasks under the lock so task methods run without holding it. A failed
            // task is reset and unpaused; otherwise the paused flag is set to the inverse of
            // isFinished(), and startSync then picks up resumed work.
            synchronized(tasks) { tasks.values.toList() }.forEach { task ->
                if (task.troute.lId == id) {
                    if (task.failure != null) {
                        task.reset()
                        task.setPaused(false)
                    } else {
                        task.setPaused(!task.isFinished())
                    }
                }
            }

            startSync()
        }

        /**
         * Resets any matching task, then, if the route still exists, clears its flags, marks it
         * for tile cleaning, saves it and replaces its task with a fresh one. If the route is
         * gone, only the reset happens.
         */
        fun retryTask(id: TrouteLocalId) {
            synchronized(tasks) {
                tasks.values.firstOrNull { it.state.value.localId == id }
            }?.reset()

            val troute = TrouteDao.findById(id)
            if (troute != null) {
                troute.clearFlags()
                troute.setFlag(Troute.Flag.NeedsTileCleaning, true)
                TrouteDao.upsert(troute)
                addTask(troute, id)
                startSync()
            }
        }
    }

    private inner class ForegroundNotifier {
        private var progress = 0
        private var message = ""

        /**
         * Built once and reused so later progress updates only change text and progress; it shows
         * an indeterminate bar until the first showProgress.
         */
        private val notificationBuilder by lazy {
            NotificationCompat.Builder(this@OfflineSyncService, RWNotification.Channels.Sync.id)
               .setSmallIcon(R.drawable.notification)
               .setContentTitle(getString(R.string.upload_notification_title))
               .setOngoing(true)
               .setProgress(0, 0, true)
               .also {
                   // Tapping the notification opens the home screen on the offline tab.
                   it.setContentIntent(PendingIntent.getActivity(
                       this@OfflineSyncService, 0,
                       AppUtils.newActivityIntent(BaseHomeActivity.getTargetClass())
                           .putExtra(DrawerHomeActivity.TAB_KEY, "offline")
                           .setAction(Intent.ACTION_VIEW)
                           .setData(Uri.parse("rwgps://app/home#offline")),
                       PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                   ))
               }
       }

        /**
         * Values are stored before the listener check so refreshProgress can replay them after the
         * client unbinds.
         */
        fun showProgress(message: String, progress: Int) {
            this.message = message
            this.progress = progress

            if (listener != null) return

            notificationBuilder
                .setContentText(message)
                .setSubText(message)
                .setProgress(100, progress, false)

            // A fixed id makes repeated calls update one foreground notification instead of
            // stacking new ones.
            startForeground(1340, notificationBuilder.build())
        }

        fun showResult(info: OfflineTask.TaskStatusInfo) {
            // Results are shown only for routes that still exist and are marked for download.
            val troute = TrouteDao.findById(info.localId) ?: return
            if (!troute.markedForDownload) return

            // Failure uses download_error with the failure's message resource; success uses
            // download_complete with all_complete, both formatted with the route name.
            val (textId, formattingArgId) = info.failure
                ?.let { R.string.download_error to it.messageRes }
                ?: (R.string.download_complete to R.string.all_complete)

            val context = RWApp.getApp()
            val notificationBuilder = NotificationCompat.Builder(context, RWNotification.Channels.Sync.id)
               .setSmallIcon(R.drawable.notification)
               .setContentTitle(AppUtils.getString(textId))
               .setContentText(AppUtils.getFormattedString(formattingArgId, troute.name))
               .setAutoCancel(true)

            val intent = AppUtils.newActivityIntent(BaseHomeActivity.getTargetClass())
                .putExtra(DrawerHomeActivity.TAB_KEY, "offline")
                .setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("rwgps://app/home#offline"))

            // Only failures ask the offline screen to refresh, through the extra bundle.
            if (info.failure != null) {
                intent.putExtra(
                    DrawerHomeActivity.TAB_EXTRA_KEY, Bundle(1).apply {
                        putBoolean(
                            "DBOfflineFragment.refresh",
                            true
                        )
                    }
                )
            }

            notificationBuilder.setContentIntent(
                PendingIntent.getActivity(
                    context, 0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            )

            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // This id differs from the foreground id 1340, so the result stays after
            // stopForeground; a newer result replaces the previous one.
            notificationManager.notify(1342, notificationBuilder.build())
        }

        fun hideForeground() {
            // Passing true also removes the notification, not just the foreground state.
            stopForeground(true)
        }

        fun refreshProgress() {
            showProgress(message, progress)
        }
    }

    /**
     * Written by binder and unbind calls and read from the sync coroutine, hence volatile.
     */
    @Volatile
    private var listener: SyncListener? = null
    private var syncStarted = false
    private var syncJob: Job? = null

    /**
     * Insertion order decides which task runs next. Putting an existing key replaces the task but
     * keeps its original position.
     */
    private val tasks = LinkedHashMap<TrouteLocalId, OfflineTask>()
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Returns whether any runnable task exists, not whether tasks were added. New routes get a
     * task; existing ones are requeued only when Done without failure, so failed or unfinished
     * tasks are left alone.
     */
    private fun queueUnsyncedTroutes(): Boolean {
        TrouteDao.flaggedForCleanup?.use { cur ->
            Logger2.log("queryTasks: ${cur.count} troutes need syncing")

            val troutes = cur.iterator(::Troute)
            var added = 0
            // addTask takes this monitor again, which JVM monitors allow because they are
            // reentrant.
            synchronized(tasks) { troutes.forEach { troute ->
                troute.lId?.also { trouteid ->
                    val task = tasks[trouteid]
                    if (task == null) {
                        addTask(troute, trouteid)
                        ++added
                    } else if (task.state.value.state == OfflineTask.State.Done && task.failure == null) {
                        // if it has been marked completed, queue it up again
                        addTask(troute, trouteid)
                        ++added
                    }
                }
            } }

            Logger2.log("queryTasks: $added tasks added")
        }
        // Set on every pass, even when the cursor is null, so later listeners receive onStarted.
        syncStarted = true
        publish { it.onStarted() }
        return findNextTask() != null
    }

    private fun startSync() {
        queueUnsyncedTroutes()

        // Queuing still runs while a loop is active, so routes flagged meanwhile join the running
        // loop.
        if (isJobActive()) return

        syncJob = lifecycleScope.launch(Dispatchers.Default) {
            while (true) {
                // Ends when nothing is runnable, for example all tasks done or failed, or the app
                // went offline. The service stops itself only if no listener is set.
                if (!queueUnsyncedTroutes()) {
                    foregroundNotifier.hideForeground()
                    publish { it.onFinished() }

                    if (listener == null) {
                        stopSelf()
                    }
                    return@launch
                }
                // Throws if the lifecycle scope was cancelled, ending the loop between steps.
                ensureActive()

                var task = findNextTask()
                while (task != null) {
                    // join makes tasks run strictly one after another.
                    val job = task.run(this)
                    job.join()
                    updateTask(task)
                    ensureActive()

                    task = findNextTask()
                }
                // Tile cleanup runs after each batch of tasks; the outer loop then requeues and
                // checks again.
                cleanMapTiles()
            }
        }
    }

    private fun cleanMapTiles() {
        val toCleanup = TileCache.listIds(RWMap.MapType.Rwgps.ordinal)
        val total = toCleanup.size

        Logger2.log("startCleanup: Found $total map tiles that need removal")
        val message = getString(R.string.cleaning_maps)

        // Progress is reported before each 500-id batch: with 1200 tiles that gives 0, 42 and 83
        // percent, then 100 after the loop.
        toCleanup
            .chunked(500)
            .forEachIndexed { i, batch ->
                reportProgress(message, (i * 500).toFloat() / total)
                TileCache.deleteByIds(batch)
            }

        // With no tiles there are no batches and no final report.
        if (total > 0) {
            reportProgress(message, 1f)
        }
    }

    private fun publish(func: (SyncListener) -> Unit) {
        listener?.also {
            // The listener is captured now, so the posted callback still reaches it if it is
            // cleared before the handler runs.
            handler.post { func(it) }
        }
    }

    private fun findNextTask(): OfflineTask? {
        val task = synchronized(tasks) { tasks.values.firstOrNull { !it.isFinished() && it.failure == null } }

        // Offline mode hides every task, which makes the sync loop finish.
        if (task != null && !RWAppHelper.isOffline) {
            return task
        }
        return null
    }

    private fun reportProgress(message: String, progress: Float) {
        // Converts a 0..1 fraction to a percent, e.g. 0.4167 becomes 42.
        val c = progress.times(100).roundToInt()
        foregroundNotifier.showProgress(message, c)

        publish { it.onProgress(message, c) }
    }

    private fun updateTask(task: OfflineTask) {
        // Read after join, so this is the task's state once its job has ended.
        val state = task.state.value
        updateTaskState(state)
        // Only tasks that have ended (not paused) get a result notification.
        if (state.state == OfflineTask.State.Done) {
            foregroundNotifier.showResult(state)
        }
    }

    private fun updateTaskState(info: OfflineTask.TaskStatusInfo) {
        // Only running states move the progress notification; every state change republishes the
        // whole list.
        if (info.state == OfflineTask.State.Running) {
            foregroundNotifier.showProgress(info.message ?: "", info.progress)
        }
        publishTaskStates()
    }

    private fun publishTaskStates() {
        // The listener receives a copied list, not the live map.
        val states = synchronized(tasks) { tasks.values.map { it.state.value } }
        publish { it.onTasksChanged(states) }
    }

    private fun addTask(troute: Troute, id: TrouteLocalId): OfflineTask {
        Logger2.log("addTask: ${troute.toString()}")
        val task = OfflineTask(troute, id).also {
            updateTaskState(it.state.value)
        }

        lifecycleScope.launch(Dispatchers.IO) {
            // Every later state emission goes through updateTaskState, refreshing progress and the
            // published list.
            task.state.observe(this@OfflineSyncService) {
                updateTaskState(it)
            }
        }

        // Replaces any existing task with this id.
        synchronized(tasks) { tasks[id] = task }
        return task
    }

    /**
     * A missing job counts as inactive.
     */
    private fun isJobActive(): Boolean = syncJob?.isActive == true

    private val foregroundNotifier = ForegroundNotifier()
    private val binder = SyncBinder()

    override fun onBind(intent: Intent): IBinder? {
        // Every client gets the same binder.
        super.onBind(intent)
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        Logger2.log("onCreate")
        // When onStartCommand follows, its startSync finds the job active and only requeues.
        startSync()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger2.log("onStartCommand")
        startSync()
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onUnbind(intent: Intent): Boolean {
        Logger2.log("onUnbind")
        // With no listener, progress goes back to the notification; refreshProgress replays the
        // last message so it reappears at once, and the loop will stop the service when it ends.
        listener = null
        if (isJobActive()) {
            foregroundNotifier.refreshProgress()
        }
        return super.onUnbind(intent)
    }
}
