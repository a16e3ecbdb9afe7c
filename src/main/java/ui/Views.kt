/*
 * Kotlin extensions: inflater comes from the view's context, and setVisible accepts a null view
 * and then does nothing.
 */
package ui

import android.view.LayoutInflater
import android.view.View

val View.inflater: LayoutInflater
    get() = LayoutInflater.from(context)

fun View?.setVisible(visible: Boolean) {
    this?.visibility = if (visible) View.VISIBLE else View.GONE
}
