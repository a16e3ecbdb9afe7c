/*
 * Forwards to DebugLog.debug, where the message is the format string with no arguments, so it is
 * logged exactly as given.
 */
package logging

import n5.DebugLog

object TaggedLog {
    fun debug(tag: String, message: String) = DebugLog.debug(tag, message)
}
