/*
 * Gives a fragment its own Bundle with the event's mappings, so later puts on it leave the event's
 * Bundle untouched.
 */
package a6

import android.os.Bundle

object ArgsBuilder {
    /**
     * A fragment's arguments, copied from the event's.
     */
    fun build(args: Bundle): Bundle = Bundle(args)
}
