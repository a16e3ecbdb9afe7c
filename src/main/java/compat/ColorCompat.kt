/*
 * Reads a colour resource through the given context, by resource id.
 */
package compat

import android.content.Context

object ColorCompat {
    @JvmStatic
    fun getColor(context: Context, id: Int): Int = context.getColor(id)
}
