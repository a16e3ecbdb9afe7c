/*
 * Runs as a WorkManager job that asks a landscape server for a random landscape, downloads that
 * landscape's manifest and queues its image files as separate download jobs. startWork builds one
 * CompositeTask and, once the host load task is done, onHostReady sends the randomize request.
 * Each callback class then adds the next step to that same composite: the server id is checked
 * against the current landscape and history, the manifest is downloaded, then loaded from disk,
 * and finally the file requests are enqueued. The composite's finish callback turns cancellation,
 * error or success into the worker result.
 */
package yo.host

import android.content.Context
import android.net.Uri
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import k9.AppContext
import core.Clock
import core.Log
import log.Logger
import m6.RuntimeFlags
import core.ThreadManager
import rs.lib.file.FileDownloadTask
import rs.lib.file.FileTaskManager
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import json.JsonUtils
import landscape.LandscapeIdUtils
import yo.host.worker.FileDownloadWorker
import yo.lib.gl.stage.landscape.LandscapeManifestDiskLoadTask
import yo.lib.gl.stage.landscape.photo.PhotoLandscape
import yo.lib.mp.gl.landscape.model.LandscapeManifest
import http.HttpRequestTask
import java.io.File
import java.util.concurrent.TimeUnit

class DownloadRandomLandscapeWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
    companion object {
        /**
         * Builds a one-time request that runs only on a connected network, with empty input data
         * and linear backoff based on one hour.
         */
        fun buildRequest(): OneTimeWorkRequest.Builder {
            val dataBuilder = Data.Builder()
            val data = dataBuilder.build()
            val constraintsBuilder = Constraints.Builder()
            val constraints = constraintsBuilder
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val workRequestBuilder = OneTimeWorkRequest.Builder(DownloadRandomLandscapeWorker::class.java)
            val builder = workRequestBuilder
                .setConstraints(constraints)
                .setInputData(data)
            return builder.setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.HOURS)
        }
    }

    /**
     * Created anew in each startWork call; every later network or disk step is appended to it, so
     * its outcome decides the worker result.
     */
    private lateinit var compositeTask: CompositeTask
    /**
     * Set only in onShortIdKnown; createFileDownloadRequest and enqueueFileDownloads need it set
     * and fail through checkNotNull otherwise.
     */
    private var landscapeShortId: String? = null
    /**
     * Reset to 0 in startWork and raised by handleLandscapeId each time it sends a new randomize
     * request after a duplicate.
     */
    private var retryCount = 0
    /**
     * With 3, up to three extra requests are sent, so the server is asked at most four times.
     */
    private val maxRetries = 3

    override fun startWork(): ListenableFuture<Result> {
        // The completer is finished by the composite's finish callback, or with retry if start
        // throws; the string returned by the lambda is the future's debug label.
        val future = CallbackToFutureAdapter.getFuture<Result> { completer ->
            Log.info("random-landscape DownloadRandomLandscapeWorker.startWork()")
            retryCount = 0
            compositeTask = CompositeTask()
            compositeTask.setName("DownloadRandomLandscapeWorker")
            compositeTask.onFinishCallback = Task.OnFinishCallback { e ->
                Log.info("random-landscape DownloadRandomLandscapeWorker, compositeTask.onFinish(), landscapeShortId=$landscapeShortId")
                if (!compositeTask.isSuccess) {
                    Log.info("random-landscape error=${compositeTask.error}, cancelled=${compositeTask.isCancelled}")
                }
                // Cancellation is checked before error, so a cancelled run reports cancellation
                // even if an error is also set; with neither, the work succeeds.
                if (compositeTask.isCancelled) {
                    completer.setCancelled()
                    return@OnFinishCallback
                }
                if (compositeTask.error != null) {
                    completer.set(Result.failure())
                    return@OnFinishCallback
                }
                completer.set(Result.success())
            }

            val hostLoadTask = AppContext.getInstance().getHostLoadTask()
            // If host loading is already done, the randomize request is added before start;
            // otherwise the host load task runs inside the composite and the request is added when
            // it finishes.
            if (hostLoadTask.isFinished) {
                onHostReady()
            } else {
                hostLoadTask.onFinishSignal.addOnce { onHostReady() }
                compositeTask.add(hostLoadTask)
            }
            try {
                compositeTask.start()
            } catch (e: Exception) {
                Logger.report(e)
                // Any exception from start is reported, and WorkManager retries using the backoff
                // set in buildRequest.
                completer.set(Result.retry())
            }

            "Random landscape download"
        }
        return future
    }

    override fun onStopped() {
        // The cancel is posted to the Clock thread controller rather than run on the calling
        // thread; a cancelled composite then completes the future as cancelled.
        Clock.getThreadController().post {
            if (compositeTask.isRunning) {
                compositeTask.cancel()
            }
        }
    }

    /**
     * Requests vista API to randomize landscape server side.
     */
    private fun randomizeLandscapeOnServer(currentId: String) {
        val url = LandscapeIdUtils.urlResolver.resolve("http://landscape.weather-app.example/api/randomize_landscape")
        Log.info("random-landscape DownloadRandomLandscapeWorker.randomizeVistaLandscapeOnServer(), url=$url")
        val settings = AppContext.getInstance().getLandscapeRepository().settings
        // Parameters are joined with '&', so the resolved URL is expected to carry a query
        // already. For example, "...?a=1" becomes "...?a=1&current=<shortId>&counter=<n>".
        val fullUrl = url + "&current=" + LandscapeIdUtils.toShortId(currentId) + "&counter=" + settings.randomizeCounter()
        // The response is read by RandomizeResponseCallback, which expects the new landscape's
        // short id under "id".
        val task = HttpRequestTask(fullUrl)
        task.onFinishCallback = RandomizeResponseCallback(task, this)
        compositeTask.add(task)
    }

    private fun downloadManifest(shortId: String) {
        val manifestPath = LandscapeIdUtils.getFilePath(shortId, LandscapeManifest.FILE_NAME)
        // The manifest is saved into the landscape's own directory; on success
        // LandscapeFileDoneCallback loads it from there.
        val downloadTask = FileDownloadTask(manifestPath, File(LandscapeIdUtils.getLandscapeDir(shortId)))
        downloadTask.onFinishCallback = LandscapeFileDoneCallback(downloadTask, this)
        compositeTask.add(downloadTask)
    }

    // file downloads are done by FileDownloadWorker
    private fun createFileDownloadRequest(fileName: String): OneTimeWorkRequest {
        val landscapeShortId = checkNotNull(landscapeShortId)
        val targetDir = File(LandscapeIdUtils.getLandscapeDir(landscapeShortId))
        val path = LandscapeIdUtils.getFilePath(landscapeShortId, fileName)
        val builder = FileDownloadWorker.createRequest(path, targetDir)
        builder.setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.HOURS)
        if (RuntimeFlags.debug) {
            // The second call replaces the first, so debug runs retry every 10 seconds instead of
            // every hour.
            builder.setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
        }
        val request = builder.build()
        return request
    }

    private fun startManifestLoad(file: File) {
        // The load is given the directory holding the downloaded manifest, not the file itself.
        val task = LandscapeManifestDiskLoadTask(Uri.fromFile(file.parentFile))
        task.onFinishSignal.add(ManifestLoadCallback(task, this))
        compositeTask.add(task)
    }

    private fun onHostReady() {
        Log.info("random-landscape DownloadRandomLandscapeWorker.onHostReady()")
        randomizeLandscapeOnServer(AppContext.getInstance().getLandscapeRepository().settings.currentLandscapeId)
    }

    /**
     * Called when landscape Short ID is known.
     * Starts the manifest download.
     */
    private fun onShortIdKnown(shortId: String) {
        Log.info("random-landscape onLandscapeShortIdKnown(), shortId=$shortId")
        FileTaskManager.instance.register(compositeTask)
        landscapeShortId = shortId
        downloadManifest(shortId)
    }

    private fun handleLandscapeId(shortId: String) {
        Log.info("random-landscape DownloadRandomLandscapeWorker.onVistaLandscapeIdReady(), shortId=$shortId")
        val settings = AppContext.getInstance().getLandscapeRepository().settings
        val id = LandscapeIdUtils.toLandscapeId(shortId)
        Log.info("random-landscape onVistaLandscapeIdReady(), shortId=$shortId, currentId=" + settings.currentLandscapeId)
        // A server id counts as a duplicate if it equals the current landscape or any history
        // entry.
        var isDuplicate = id == settings.currentLandscapeId
        if (isDuplicate) {
            Log.info("current duplicate $id")
        }
        val history = settings.history()
        if (!isDuplicate) {
            for (h in history) {
                if (id == h) {
                    Log.info("history duplicate $h")
                    isDuplicate = true
                }
            }
        }
        // Example: the current landscape is A and the history is [B, C]. If the server returns B
        // three more times, each time with retryCount below 3, a new request is sent. When B comes
        // back once more with retryCount at 3, the worker uses B's history entry, history[0],
        // converted to a short id. With an empty history it keeps the duplicate id.
        val effectiveShortId = if (!isDuplicate) {
            shortId
        } else if (retryCount < maxRetries) {
            // retry
            randomizeLandscapeOnServer(id)
            // The early return skips onShortIdKnown; the next server reply comes back into this
            // method.
            retryCount++
            return
        } else if (history.isNotEmpty()) {
            LandscapeIdUtils.toShortId(history[0])
        } else {
            shortId
        }

        onShortIdKnown(effectiveShortId)
    }

    private fun enqueueFileDownloads(manifest: LandscapeManifest) {
        val settings = AppContext.getInstance().getLandscapeRepository().settings
        val landscapeShortId = checkNotNull(landscapeShortId)
        // The setting switches to the new landscape before its files are queued, so it points at
        // it while the downloads are still pending.
        settings.currentLandscapeId = LandscapeIdUtils.toLandscapeId(landscapeShortId)

        // The photo and mask are always requested, and depth and parallax maps only if the default
        // view describes them, giving two to four requests.
        val requests = ArrayList<OneTimeWorkRequest>()
        requests.add(createFileDownloadRequest(PhotoLandscape.PHOTO_FILE_NAME))
        requests.add(createFileDownloadRequest(PhotoLandscape.MASK_FILE_NAME))
        val view = manifest.getDefaultView()
        if (view.depthInfo != null) requests.add(createFileDownloadRequest("depth_map.jpg"))
        if (view.parallaxInfo != null) requests.add(createFileDownloadRequest("parallax_map.jpg"))

        // These run as independent WorkManager jobs; this worker does not wait for them before its
        // composite finishes.
        WorkManager.getInstance(ThreadManager.instance.context).beginWith(requests).enqueue()
        Log.info("enqueue landscape file downloads, landscapeId=$landscapeShortId, requests.size=${requests.size}")
    }

    private class LandscapeFileDoneCallback(
        private val task: FileDownloadTask,
        private val worker: DownloadRandomLandscapeWorker
    ) : Task.OnFinishCallback {
        override fun onFinish(e: TaskEvent) {
            // On a failed manifest download nothing further is added to the composite.
            if (!task.isSuccess) {
                return
            }
            worker.startManifestLoad(checkNotNull(task.resultFile))
        }
    }

    private class ManifestLoadCallback(
        private val task: LandscapeManifestDiskLoadTask,
        private val worker: DownloadRandomLandscapeWorker
    ) : EventListener<Event> {
        /**
         * This listener is attached through onFinishSignal, so it runs when the disk load finishes
         * whether or not it succeeded.
         */
        override fun onEvent(e: Event) {
            if (!task.isSuccess) {
                Log.info("onManifestLoadDone(), error=${task.error}, isCancelled=${task.isCancelled}")
                return
            }

            worker.enqueueFileDownloads(checkNotNull(task.result))
        }
    }

    private class RandomizeResponseCallback(private val task: HttpRequestTask, private val worker: DownloadRandomLandscapeWorker) : Task.OnFinishCallback {
        override fun onFinish(e: TaskEvent) {
            Log.info("random-landscape DownloadRandomLandscapeWorker.randomizeVistaLandscapeOnServer.onFinishCallback(), success=${task.isSuccess}")

            // A failed HTTP request adds no further step, so the chain stops here.
            if (!task.isSuccess) {
                return
            }
            val response = task.responseJson
            val json = JsonUtils.asObject(checkNotNull(response))
            val shortId = JsonUtils.getString(json, "id")
            if (shortId == null) {
                // A response without "id" finishes the composite with an error, which makes the
                // work result a failure.
                worker.compositeTask.errorFinish(RsError("error", "shortId is null"))
                return
            }
            worker.handleLandscapeId(shortId)
        }
    }
}
