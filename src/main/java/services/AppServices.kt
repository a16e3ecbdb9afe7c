/*
 * Process-wide holders handed out through Supplier: the billing model, made on the first get, and
 * one DisplaySettings, made together with the object.
 */
package services

import billing.BillingModel
import events.EventSignal
import java.util.function.Supplier

object AppServices {
    private val billingModel by lazy { BillingModel() }
    private val display = DisplaySettings()

    @JvmField
    val billing = Supplier<Any> { billingModel }

    @JvmField
    val displaySettings = Supplier { display }

    /**
     * The display mode handed to the moment model; onChange fires when it is set.
     */
    class DisplaySettings {
        val onChange = EventSignal<Any>()
        var mode = 0
            set(value) {
                // Every set dispatches onChange, even when the mode is unchanged.
                field = value
                onChange.dispatch(null)
            }
    }
}
