/*
 * Each call looks up AppModel.get().database again, so nothing is cached; instance and services()
 * both return this same object.
 */
package services

import app.AppModel
import rf.ForecastProvider
import rf.TaskQueue

/**
 * Hands out the stores of the app's database.
 */
object Locator {
    @JvmStatic
    val instance: Locator
        get() = this

    fun services(): Locator = this

    fun forecastProvider(): ForecastProvider = AppModel.get().database.forecastProvider

    fun taskQueue(): TaskQueue = AppModel.get().database.taskQueue
}
