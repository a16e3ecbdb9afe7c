/*
 * A read-only view of a clock widget's WidgetState; settings and instance both return its
 * WidgetInstance, and themeColors returns that instance's settings.
 */
package model

import app.moment.MomentModel
import app.widget.forecast.ForecastStyle
import kg.WidgetInstance
import kg.WidgetState

/**
 * What a clock widget shows: the moment and weather of its location, its settings and colours.
 */
class WidgetModel(private val widgetState: WidgetState) {
    fun state(): MomentModel = widgetState.momentModel

    fun settings(): WidgetInstance = widgetState.instance

    fun themeColors(): ForecastStyle = widgetState.instance.settings

    fun instance(): WidgetInstance? = widgetState.instance
}
