// Stand-in for the consent (GDPR) service: no consent is needed and none was skipped.
package app.gdpr

import java.util.function.Supplier

object Gdpr {
    @JvmStatic
    fun isEnabled(): Boolean = false

    @JvmField
    val consent = Supplier { Consent() }

    @JvmField
    val psiFactory = Supplier<Any> { Any() }

    class Consent {
        fun isRequired(): Boolean = false

        fun isSkipped(): Boolean = false
    }
}
