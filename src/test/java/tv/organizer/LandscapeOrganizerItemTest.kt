/*
 * Checks how an organizer card shows a LandscapeItem, and how it is reused. bind sets each badge's
 * visibility from the item's flags, formats the download count, and blanks whatever an earlier
 * item left. Views are reached through nested ids because several containers hold children with
 * the same id, such as R.id.text.
 */
package tv.organizer

import android.view.View
import org.robolectric.RuntimeEnvironment
import model.LandscapeItem
import model.OrganizerItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.widget.TextView
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class LandscapeOrganizerItemTest {
    @Test
    fun cardBindsTheItemWithItsBadges() {
        val card = LandscapeOrganizerItem(RuntimeEnvironment.getApplication())
        val item = LandscapeItem("coast").apply {
            title = "Coast"
            isLocked = true
            isTrial = true
            isNight = true
            downloadsCount = 1200
        }
        card.bind(OrganizerItem(item))
        card.isActivated = true
        // Walks down the ids from the card, each one looked up inside the view found before it,
        // and fails on a missing one. The nested path tells apart the same id used in different
        // containers.
        fun visibility(vararg ids: Int): Int {
            var view: View = card
            for (id in ids) view = view.findViewById(id)!!
            return view.visibility
        }
        assertEquals(View.VISIBLE, visibility(R.id.bottom_container))
        // With both locked and trial set, the locked container shows the trial badge and hides the
        // lock icon.
        assertEquals(View.VISIBLE, visibility(R.id.locked_container, R.id.trial))
        assertEquals(View.GONE, visibility(R.id.locked_container, R.id.iv_locked))
        assertEquals(View.VISIBLE, visibility(R.id.night_container))
        // The 1200 downloads appear grouped as "1,200" in the downloads container's text.
        assertEquals("1,200", card.findViewById<View>(R.id.downloads_container)!!.findViewById<TextView>(R.id.text)!!.text.toString())

        item.isSelected = true
        card.bind(OrganizerItem(item))
        // Selection outranks trial: once isSelected is set, the selected badge shows in the locked
        // container and the trial badge is hidden.
        assertEquals(View.VISIBLE, visibility(R.id.locked_container, R.id.selected))
        assertEquals(View.GONE, visibility(R.id.locked_container, R.id.trial))

        // The card is used again: the next item's title shows in place of the downloads, and no
        // title is left over from an earlier item.
        card.bind(OrganizerItem(LandscapeItem("beach").apply { title = "Beach" }))
        assertEquals(View.VISIBLE, visibility(R.id.bottom_container, R.id.title_container, R.id.text))
        assertEquals("Beach", card.findViewById<View>(R.id.title_container)!!.findViewById<TextView>(R.id.text)!!.text.toString())
        // An item without a title must leave the title text empty, not still "Beach".
        card.bind(OrganizerItem(LandscapeItem("field")))
        assertEquals("", card.findViewById<View>(R.id.title_container)!!.findViewById<TextView>(R.id.text)!!.text.toString())
    }
}
