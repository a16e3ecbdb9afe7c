package app.landscape

import rs.lib.gl.ui.Button

/**
 * The HUD button that leads to the weather report; its default skin is the one a guide highlights.
 */
open class WeatherButton : Button()
