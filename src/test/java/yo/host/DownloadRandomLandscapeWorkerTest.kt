package yo.host

import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import host.RandomLandscapeController
import k9.AppContext
import landscape.LandscapeIdUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadRandomLandscapeWorkerTest : ServerTest() {
    private val repository
        get() = AppContext.getInstance().landscapeRepository

    /**
     * Shows the landscapes in turn, and lets the randomizer replace the last one at once.
     */
    private fun show(vararg shortIds: String) {
        RuntimeEnvironment.getApplication().getSharedPreferences("remote_config", 0).edit()
            .putLong("random_landscape_interval_ms", 0).commit()
        for (id in shortIds) repository.randomController.currentLandscapeId = LandscapeIdUtils.toLandscapeId(id)
    }

    @Test
    fun picksDownloadsAndSetsLandscape() {
        repository.getRandomizer().run()
        // The randomize worker, then the manifest's files: photo, mask and for "coast" depth and parallax maps.
        awaitWorkers(1)
        val shortId = LandscapeIdUtils.toShortId(repository.randomController.currentLandscapeId)
        awaitWorkers(if (shortId == "coast") 4 else 2)
        val dir = File(repository.getLandscapeId("#random"))
        assertEquals(LandscapeIdUtils.getLandscapeDir(shortId), dir.path)
        assertTrue(File(dir, "landscape.ywlj").isFile && File(dir, "photo.jpg").isFile && File(dir, "mask.png").isFile)
    }

    @Test
    fun hostNotReadyYetStillAsksServer() {
        repository.getRandomizer().run()
        // Once the worker runs, its start is queued on the main thread; a new host is made behind it.
        val manager = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        while (manager.getWorkInfosForUniqueWork(RandomLandscapeController.WORK_NAME).get()[0].state != WorkInfo.State.RUNNING) {
            if (!shadowOf(Looper.getMainLooper()).isIdle) shadowOf(Looper.getMainLooper()).runOneTask() else Thread.sleep(5)
        }
        // The worker's foreground check runs first on the main thread, and queues its start.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).runOneTask()
        AppContext.init(RuntimeEnvironment.getApplication())
        awaitWorkers(1)
        assertEquals(1, server.count("/api/randomize_landscape"))
        assertTrue(repository.randomController.currentLandscapeId.isNotEmpty())
    }

    @Test
    fun skipsCurrentAndHistory() {
        show("hills", "lake")
        repository.getRandomizer().run()
        awaitWorkers(1)
        assertEquals(LandscapeIdUtils.toLandscapeId("coast"), repository.randomController.currentLandscapeId)
    }

    @Test
    fun duplicatesAreAskedAgainThenHistoryWins() {
        show("coast", "hills", "lake")
        repository.getRandomizer().run()
        awaitWorkers(1)
        assertEquals(4, server.count("/api/randomize_landscape"))
        assertEquals(LandscapeIdUtils.toLandscapeId("hills"), repository.randomController.currentLandscapeId)
    }
}
