/*
 * Registers one sensor listener with the platform sensor manager while both flags are true, and
 * removes it otherwise. Each reading's total acceleration is divided by standard gravity. Above
 * 2.5, onShake is dispatched, at most once a second by the sensor's timestamps. With no sensor
 * manager or no accelerometer, nothing is ever registered.
 */
package app.location

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import app.platform.AppContext
import events.EventSignal
import rs.lib.mp.event.Event
import kotlin.math.sqrt

/**
 * Listens to the accelerometer while both active and enabled, and fires onShake when the
 * acceleration beyond gravity passes SHAKE_G.
 */
class AccelerometerController {
    val onShake = EventSignal<Event>()
    private var active = false
    private var enabled = false
    private var lastShakeMs = 0L
    private val sensorManager = AppContext.getContext().getSystemService(Context.SENSOR_SERVICE) as SensorManager?

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            val (x, y, z) = event.values
            val g = sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH
            // Timestamps are nanoseconds, so dividing by 1000000 gives milliseconds. A device
            // lying still reads about 1 g, so only a hard jerk passes 2.5.
            if (g > SHAKE_G && event.timestamp / 1000000 - lastShakeMs > 1000) {
                lastShakeMs = event.timestamp / 1000000
                onShake.dispatch(Event("shake"))
            }
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        }
    }

    fun setActive(value: Boolean) {
        active = value
        update()
    }

    fun setEnabled(value: Boolean) {
        enabled = value
        update()
    }

    private fun update() {
        val manager = sensorManager ?: return
        // Unregistering first means repeated calls never leave two registrations.
        manager.unregisterListener(listener)
        val sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        if (active && enabled) manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
    }

    companion object {
        private const val SHAKE_G = 2.5f
    }
}
