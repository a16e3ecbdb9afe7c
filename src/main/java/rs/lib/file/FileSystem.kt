/*
 * Rate-limits purging with a timestamp kept in memory: createCacheTask hands out a purge task at
 * most once per 24 hours in this process.
 */
package rs.lib.file

import core.ThreadManager
import rs.lib.mp.task.Task
import rs.lib.mp.task.ThreadTask
import yo.lib.model.repository.YoRepository

object FileSystem {
    private var lastPurgeMs = 0L

    /**
     * A task that deletes the downloaded files gone unused for too long, at most once a day; null
     * when that was done less than a day ago.
     */
    @JvmStatic
    fun createCacheTask(): Task? {
        val now = System.currentTimeMillis()
        if (now - lastPurgeMs < DAY_MS) return null
        // The time is recorded when the task is made, not when it runs, so a task that is never
        // started still blocks another one for a day.
        lastPurgeMs = now
        return ThreadTask(ThreadManager.instance.mainThreadController) {
            YoRepository.INSTANCE.getAppDataRepository().purgeExpired()
        }
    }

    private const val DAY_MS = 24 * 3600 * 1000L
}
