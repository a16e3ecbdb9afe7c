package navigation

import app.core.AppController

/**
 * The app instance's navigation between its screens, made on first use.
 */
class NavigationHelper(private val app: AppController)
