/*
 * A no-argument action that Kotlin lambdas can implement directly.
 */
package core

fun interface Callback {
    fun run()
}
