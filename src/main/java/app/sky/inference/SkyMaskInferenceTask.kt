/*
 * Runs the sky mask pipeline as a composite task, with the path chosen by the constructor. Given a
 * photo stream, it runs a photo preparation subtask and then sends the resulting bytes to a server
 * inference subtask. Given server task params, it goes straight to server inference. A successful
 * inference stores the result and mask for getResult and getMaskBytes. A null mask leaves both
 * null and logs the error code if one exists.
 */
package app.sky.inference

import logging.TaggedLog
import rs.lib.mp.RsError
import rs.lib.mp.task.CompositeTask
import serverapi.InferenceResult
import serverapi.ServerTaskParams
import skymask.PreparePhotoTask
import skymask.ServerInferenceTask
import platform.Analytics
import m6.RuntimeFlags
import yo.lib.utils.stream.BitmapStreamProvider

/**
 * Orchestrates the full sky mask inference pipeline.
 *
 * Uses [SkyInferenceLog] for analytics and console logging.
 *
 * @param photoStreamProvider Provides the input photo stream.
 * @param serverTaskParams Params for the remote inference task.
 */
class SkyMaskInferenceTask : CompositeTask {

    private var photoStreamProvider: BitmapStreamProvider? = null
    private val maxSize = 1920
    private var serverTaskParams: ServerTaskParams? = null
    private var result: InferenceResult? = null
    private var maskBytes: ByteArray? = null

    fun getMaskBytes(): ByteArray? = maskBytes

    fun getResult(): InferenceResult? = result
    constructor(photoStreamProvider: BitmapStreamProvider) : super() {
        this.photoStreamProvider = photoStreamProvider
    }

    constructor(serverTaskParams: ServerTaskParams) : super() {
        this.serverTaskParams = serverTaskParams
    }

    /**
     * Each constructor sets exactly one source field, so the non-null check matches the
     * constructor used.
     */
    override fun doInit() {
        Analytics.logEvent("server_sky_inference", null)
        if (photoStreamProvider != null) {
            val isDebug = RuntimeFlags.debug
            submitPreparePhotoTask()
        } else {
            submitInferenceTask()
        }
    }

    private fun submitInferenceTask() {
        val serverTask = ServerInferenceTask(checkNotNull(serverTaskParams))
        serverTask.onFinishSignal.subscribeOnce {
            // A cancelled subtask stores and logs nothing.
            if (serverTask.isCancelled) return@subscribeOnce
            val mask = serverTask.mask
            if (mask == null) {
                logFailure(serverTask)

            } else {
                storeResult(serverTask.result, mask)
            }
        }
        add(serverTask)
    }

    private fun submitPreparePhotoTask() {
        TaggedLog.debug("SkyMaskInferenceTask", "submitPreparePhotoTask")
        val prepareTask = PreparePhotoTask(checkNotNull(photoStreamProvider), maxSize)
        prepareTask.onFinishSignal.subscribe { _ ->
            handlePhotoPrepared(prepareTask)
        }
        add(prepareTask)
    }

    private fun handlePhotoPrepared(task: PreparePhotoTask) {
        TaggedLog.debug("SkyMaskInferenceTask", "onPreparingPhotoForInferenceFinished")
        val resizedPhoto = task.photoBytes
        // A failed preparation is logged and fails the whole task even if it was cancelled
        // meanwhile, because the cancellation check comes after.
        if (resizedPhoto == null) {
            SkyInferenceLog.logError("preparingPhotoForInference")
            errorFinishThreadSafe(RsError("error", "Problem preparing photo for inference"))
            return
        }
        if (isCancelled) return
        submitInference(resizedPhoto)
    }

    private fun logFailure(task: ServerInferenceTask) {
        // Failures without an error code send no analytics event; code 500 is sent as cause "s
        // 500".
        val code = task.error?.code ?: return
        SkyInferenceLog.logError("s $code")
    }

    private fun submitInference(payload: ByteArray) {
        val task = ServerInferenceTask(payload)
        task.onFinishSignal.subscribeOnce {
            if (task.isCancelled) return@subscribeOnce
            val mask = task.mask
            if (mask == null) logFailure(task)
            else storeResult(task.result, mask)
        }
        add(task)
    }

    /**
     * The result is stored even when null, as long as a mask came back.
     */
    private fun storeResult(resultValue: InferenceResult?, mask: ByteArray) {
        this.result = resultValue
        this.maskBytes = mask
    }
}
