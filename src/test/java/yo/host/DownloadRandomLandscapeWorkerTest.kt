/*
 * Tests the random-landscape flow against the local server. The repository's randomizer asks
 * /api/randomize_landscape for a landscape, sets it as the random controller's current id, and
 * downloads the landscape's files into its directory. show() seeds the current id and its history,
 * and the remote config interval is set to zero so a replacement is allowed at once. The tests
 * then check which id wins and how many server requests were made. One test calls
 * DownloadRandomLandscapeWorker.startWork directly on a freshly initialised AppContext.
 */
package yo.host

import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import k9.AppContext
import landscape.LandscapeIdUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class DownloadRandomLandscapeWorkerTest : ServerTest() {
    /**
     * Read through AppContext on every access, so after AppContext.init in a test it already gives
     * the new instance's repository.
     */
    private val repository
        get() = AppContext.getInstance().landscapeRepository

    /**
     * Shows the landscapes in turn, and lets the randomizer replace the last one at once.
     */
    private fun show(vararg shortIds: String) {
        // commit() writes synchronously, so the zero interval is in place before the ids are set.
        RuntimeEnvironment.getApplication().getSharedPreferences("remote_config", 0).edit()
            .putLong("random_landscape_interval_ms", 0).commit()
        // Ids are set one after another in the given order, so the last one ends up current.
        for (id in shortIds) repository.randomController.currentLandscapeId = LandscapeIdUtils.toLandscapeId(id)
    }

    @Test
    fun picksDownloadsAndSetsLandscape() {
        repository.getRandomizer().run()
        // The randomizer works in the background; an empty current id means no landscape has been
        // set yet.
        waitUntil { repository.randomController.currentLandscapeId.isNotEmpty() }
        val shortId = LandscapeIdUtils.toShortId(repository.randomController.currentLandscapeId)
        // The "#random" alias must resolve to the directory of the landscape just picked.
        val dir = File(repository.getLandscapeId("#random"))
        assertEquals(LandscapeIdUtils.getLandscapeDir(shortId), dir.path)
        // The manifest, then the files it names, each by a FileDownloadWorker.
        val served = File(server.dataDir, "landscape/$shortId").listFiles()!!
        // length() is 0 for a missing file, so this waits until every served file exists in the
        // landscape dir at its full size.
        waitUntil { served.all { File(dir, it.name).length() == it.length() } }
    }

    @Test
    fun hostNotReadyYetStillAsksServer() {
        val app = RuntimeEnvironment.getApplication()
        // A new host, whose load has not run yet, and the worker started at once.
        AppContext.init(app)
        // Parameters are built from this test's WorkManager, so the worker runs on the same
        // executors ServerTest shuts down.
        val wm = WorkManagerImpl.getInstance(app)
        val parameters = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, wm.configuration.executor,
            wm.workTaskExecutor, wm.configuration.workerFactory, WorkProgressUpdater(wm.workDatabase, wm.workTaskExecutor),
            WorkForegroundUpdater(wm.workDatabase, wm.processor, wm.workTaskExecutor)
        )
        // startWork returns a future, which the wait below polls while idling the main looper.
        val result = DownloadRandomLandscapeWorker(app, parameters).startWork()
        waitUntil { result.isDone }
        assertEquals(ListenableWorker.Result.success(), result.get())
        // Exactly one request shows the worker asked the server even though the host had not
        // finished loading.
        assertEquals(1, server.count("/api/randomize_landscape"))
    }

    @Test
    fun skipsCurrentAndHistory() {
        // lake becomes current and hills goes to history; the server's answer must end up as
        // neither.
        show("hills", "lake")
        repository.getRandomizer().run()
        // Waits for the one download worker run that sets the landscape.
        awaitWorkers(1)
        assertEquals(LandscapeIdUtils.toLandscapeId("coast"), repository.randomController.currentLandscapeId)
    }

    @Test
    fun duplicatesAreAskedAgainThenHistoryWins() {
        show("coast", "hills", "lake")
        repository.getRandomizer().run()
        awaitWorkers(1)
        // Four requests in all: with every candidate already current or in history, the randomizer
        // keeps asking before falling back to a history id.
        assertEquals(4, server.count("/api/randomize_landscape"))
        assertEquals(LandscapeIdUtils.toLandscapeId("hills"), repository.randomController.currentLandscapeId)
    }
}
