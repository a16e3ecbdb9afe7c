/*
 * register ignores tasks that are finished or already held, and removes each task on its first
 * finish signal; runningTasks returns a copy, so callers can iterate it while tasks finish.
 */
package rs.lib.file

import rs.lib.mp.task.Task

/**
 * The file tasks running now, each kept from register() until it finishes.
 */
class FileTaskManager {
    private val tasks = ArrayList<Task>()

    fun register(task: Task) {
        if (task.isFinished || tasks.contains(task)) return
        tasks.add(task)
        task.onFinishSignal.addOnce { tasks.remove(task) }
    }

    fun runningTasks(): List<Task> = ArrayList(tasks)

    companion object {
        @JvmStatic
        val instance = FileTaskManager()
    }
}
