/*
 * Forwards tagged messages and warnings to DebugLog unchanged.
 */
package logging

import n5.DebugLog

object ApiLogger {
    fun log(tag: String, message: String) = DebugLog.log(tag, message)

    fun warn(tag: String, message: String) = DebugLog.warn(tag, message)
}
