/*
 * Gets the Application through ActivityThread.currentApplication(); get is only an alias of
 * getContext.
 */
package app.platform

import android.app.ActivityThread
import android.content.Context

/**
 * The application's Context, taken from the running process, so it is there before any activity.
 */
object AppContext {
    @JvmStatic
    fun getContext(): Context = ActivityThread.currentApplication()

    @JvmStatic
    fun get(): Context = getContext()
}
