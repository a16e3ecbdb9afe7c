/*
 * An optional thread assertion for stage code.
 */
package core

import m6.RuntimeFlags
import rs.lib.mp.pixi.Stage

object RuntimeChecks {
    /**
     * With strict checks on, fails off the thread of a stage.
     */
    @JvmStatic
    fun check() {
        // Does nothing unless RuntimeFlags.strict is set; a failing check throws
        // IllegalStateException naming the current thread.
        if (RuntimeFlags.strict) check(Stage.hasInstance()) { "no stage on thread " + Thread.currentThread().name }
    }
}
