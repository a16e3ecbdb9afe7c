/*
 * A handle with a single cancel operation; implementers define what cancelling stops.
 */
package app.subscription

interface Subscription {
    fun cancel()
}
