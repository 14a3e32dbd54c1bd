/*
 * Runs a fixed list of uploaders one at a time and publishes combined progress, a status line and
 * a result summary as LiveData. resume calls startNext, which starts the first unfinished
 * uploader. startUploader then observes that uploader's result, so each result triggers the next
 * startNext. Only the current uploader's observers are registered. When every result is set,
 * finish cancels all jobs and resumes the UploadService that resume paused.
 */
package app.upload

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.lib.jobs.uploaders.Uploader
import com.evdetor.mobile.lib.jobs.uploaders.Uploader.Result
import com.evdetor.mobile.lib.util.MutableValueLiveData
import com.evdetor.mobile.service.upload.UploadService
import nl.snp.mobile.R

class UploadManager(private val uploaders: List<Uploader>) {

    /**
     * done counts finished uploaders and current is the running one's fraction. For example, done
     * 2, total 4 and current 0.5 give (2 + 0.5) / 4 = 0.625.
     */
    data class Progress(val done: Int, val total: Int, val current: Double) {
        fun overallFraction(): Double = (done.toDouble() + current) / total

        override fun toString(): String {
            return "$done/$total complete, " +
                    "curr ${(current * 100).toInt()}%, " +
                    "overall: ${(overallFraction() * 100).toInt()}%"
        }
    }

    /**
     * Holds one entry per uploader, in order, with null where no result exists yet. For an empty
     * list, isComplete and hasNoSuccess are true.
     */
    class Summary(val all: List<Result?>) {
        val isComplete by lazy { all.all { it != null } }
        val hasFailure by lazy { all.any { it is Result.Failure } }
        val hasNoSuccess by lazy { all.none { it is Result.Success } }
    }

    /**
     * Later updates copy this value, so total stays at the uploader count.
     */
    private val progress = MutableValueLiveData(Progress(0, uploaders.size, 0.0))
    private val summary = MutableValueLiveData<Summary?>(null)
    private val status = MutableValueLiveData<String?>(null)

    // Status text per uploader, numbered within each group of the same item type
    private val statusTexts = uploaders.groupBy { it.singularName }
            .flatMap { e ->
                e.value
                        .mapIndexed { n, uploader ->
                            uploader to getText(uploader, n, e.value.size)
                        }
            }
            .toMap()

    private val observers = ObserverRegistry()
    /**
     * This flag is read only when an uploader starts, so setWifiOnly has no effect on the one
     * already running.
     */
    private var wifiOnly = true

    /**
     * Cancelling the jobs and dropping the observers first stops late callbacks from restarting
     * the chain. Passing false for notify skips resuming the service, which retryFailed relies on.
     */
    private fun finish(notify: Boolean = true) {
        uploaders.forEach { it.cancelJob() }
        observers.unsubscribeAll()

        summarize()

        status.postValue(RWApp.getApp().getString(R.string.done))

        if (notify) {
            UploadService.runningService?.resume()
        }
    }

    private fun startNext() {
        logging.Logger2.log("startNext $this")

        if (summarize().isComplete) {
            finish()

        } else {
            val nextUploader = uploaders.firstOrNull { !it.isFinished }

            val currentProgress = progress.value
            val done = uploaders.count { it.isFinished }
            val current = nextUploader?.progressData?.value ?: 0.0

            progress.postValue(currentProgress.copy(done = done,
                                                    current = current))
            // An unfinished uploader that has already started is not started a second time; only
            // its progress is shown.
            if (nextUploader != null && !nextUploader.isStarted) {
                startUploader(nextUploader)
            }
        }
    }

    private fun summarize(): Summary {
        return Summary(uploaders.map { it.resultData.value }).also {
            summary.value = it
        }
    }

    private fun startUploader(uploader: Uploader) {
        // Dropping the previous uploader's observers keeps its late progress from overwriting the
        // new one's.
        observers.unsubscribeAll()

        logging.Logger2.log("startUploader: $uploader")
        status.postValue(statusTexts.get(uploader))

        observers.observe(uploader.resultData) { result ->
            result?.let {
                logging.Logger2.log("finished: $uploader: $result")
                startNext()
            }
        }
        observers.observe(uploader.progressData) { double ->
            progress.postValue(progress.value.copy(current = double ?: 0.0))
        }

        uploader.setIgnoreWifi(!wifiOnly)

        uploader.start()
    }

    /**
     * Started but unfinished uploads are handed to UploadService, while unstarted ones are
     * cancelled. finish then resumes the service.
     */
    fun handoffToService() {
        logging.Logger2.log("handoffToService")

        observers.unsubscribeAll()

        uploaders.forEach {
            if (!it.isFinished) {
                if (it.isStarted) {
                    UploadService.addInProgressUpload(it)
                } else {
                    it.cancel()
                }
            }
        }

        finish()
    }

    /**
     * Every Failure is retried, Recoverable or not, and then resume restarts the chain.
     */
    fun retryFailed() {
        finish(false)
        uploaders.forEach {
            if (it.resultData.value is Result.Failure) {
                it.retry()
            }
        }
        resume()
    }

    fun resume() {
        UploadService.runningService?.pause()

        startNext()
    }

    fun getStatus(): LiveData<String?> = status
    fun getProgress(): LiveData<Progress> = progress
    fun getSummary(): LiveData<Summary?> = summary

    fun setWifiOnly(wifiOnly: Boolean) {
        this.wifiOnly = wifiOnly
    }

    companion object {
        /**
         * A type with a single uploader gets the singular text. Otherwise the text shows a 1-based
         * position, so the third of five same-named uploaders shows 3 of 5.
         */
        private fun getText(uploader: Uploader, i: Int, n: Int): String {
            return when(n) {
                1 -> RWApp.getApp().getString(R.string.syncing_your, uploader.singularName)
                else -> RWApp.getApp().getString(R.string.syncing_your_n_of_n, uploader.pluralName, i+1, n)
            }
        }
    }

    // Keeps forever-observers so they can all be removed at once
    private class ObserverRegistry {
        /**
         * Subscribing happens on construction, and the observer instance is kept so it can be
         * removed.
         */
        private class Subscription<T>(private val observable: LiveData<T>, func: (T?) -> Unit) {
            private val observer: Observer<T> = Observer(func)

            init {
                observable.observeForever(observer)
            }

            fun unobserve() {
                observable.removeObserver(observer)
            }
        }

        private val subscriptions = ArrayList<Subscription<*>>()

        fun unsubscribeAll() {
            subscriptions.forEach { it.unobserve() }
            subscriptions.clear()
        }

        fun <T> observe(observable: LiveData<T>, observer: (T?) -> Unit) {
            subscriptions.add(Subscription(observable, observer))
        }
    }
}
