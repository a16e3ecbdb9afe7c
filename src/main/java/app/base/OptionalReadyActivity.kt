/*
 * Declares the same method as ReadyActivity, so one implementation serves both interfaces.
 */
package app.base

/**
 * An activity that may tell its fragments it is not ready for them.
 */
interface OptionalReadyActivity {
    fun isReadyForFragments(): Boolean
}
