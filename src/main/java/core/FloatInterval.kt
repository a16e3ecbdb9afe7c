/*
 * A pair of float bounds, start and end, with no order enforced between them.
 */
package core

class FloatInterval(val start: Float, val end: Float)
