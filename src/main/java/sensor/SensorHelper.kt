package sensor

import app.core.AppController

/**
 * The app instance's access to the device sensors, made on first use.
 */
class SensorHelper(private val app: AppController)
