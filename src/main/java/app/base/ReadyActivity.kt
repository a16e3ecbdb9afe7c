/*
 * Each implementing activity decides, through this one method, what being ready means.
 */
package app.base

/**
 * An activity whose fragments build their content only once it is ready.
 */
interface ReadyActivity {
    fun isReadyForFragments(): Boolean
}
