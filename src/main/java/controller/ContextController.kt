package controller

import store.LandscapeStore

/**
 * The landscape context a screen shows.
 */
class ContextController(val context: LandscapeStore)
