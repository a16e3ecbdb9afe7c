/*
 * getView returns the current prompt view, or null when no prompt is up.
 */
package app.landscape

import rs.lib.mp.gl.display.GlSizedObject

/**
 * The onboarding prompt for the alarm clock; it has a view only while a prompt is to be shown.
 */
class AlarmPromptController(private val screen: LandscapeScreen) {
    private var view: GlSizedObject? = null

    fun getView(): GlSizedObject? = view
}
