/*
 * Checks that a texture downloaded twice through AppdataFileDownloadTask is fetched from the local
 * server once, and is listed once by LoadAppdataFileEntities.
 */
package yo.lib.model.appdata

import java.io.File
import localserver.LocalServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.host.ServerTest

@RunWith(RobolectricTestRunner::class)
class LoadAppdataFileEntitiesTest : ServerTest() {
    @Test
    fun listsADownloadedFileOnceThoughUsedTwice() {
        val served = File.createTempFile("snow", ".png").apply { writeText("snow") }
        // Every request under /texture/ is answered with the temp file.
        server.register("/texture/") { LocalServer.replyFile(it, served) }
        // The second use finds the file on disk.
        repeat(2) {
            val download = AppdataFileDownloadTask("texture/snow.png", AppdataRepository.TEXTURE_EXPIRATION_AGE_MS)
            download.start()
            waitUntil { download.isFinished }
        }
        val task = LoadAppdataFileEntities()
        task.run()
        assertEquals(listOf("texture/snow.png"), task.entities.map { it.path })
        // server.count tallies requests for the path, so 1 means the second download made no
        // request.
        assertEquals(1, server.count("/texture/snow.png"))
    }
}
