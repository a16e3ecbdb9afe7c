/*
 * Wraps an Android key event and its timestamp as an event of type "key".
 */
package input

import android.view.KeyEvent
import rs.lib.mp.event.Event

class GlKeyEvent(val keyEvent: KeyEvent, val timestamp: Long) : Event("key")
