/*
 * A Leanback card that shows a landscape thumbnail with locked, trial, selected and night badges,
 * plus a bottom strip holding either a title or a download count. bind sets which badges and texts
 * are visible from the item, and setActivated shows the bottom strip only while the card is
 * activated and a bound item had a title or downloads. Child views are looked up by id on every
 * access, so the layout inflated in init must contain each id.
 */
package tv.organizer

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.leanback.widget.BaseCardView
import ui.ViewUtils
import model.OrganizerItem
import yo.app.R
import text.TextUtil

class LandscapeOrganizerItem(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    BaseCardView(context, attrs, defStyleAttr) {
    /**
     * Once set to true, this flag stays true across later binds, because bind only ORs new values
     * into it.
     */
    var hasBottomSection = false
    val image: ImageView
        get() = findViewById(R.id.image)!!

    init {
        LayoutInflater.from(context).inflate(R.layout.tv_landscape_organizer_landscape_item, this)
        isFocusableInTouchMode = true
    }

    fun bind(item: OrganizerItem) {
        val landscapeItem = item.landscapeItem
        hasBottomSection = hasBottomSection or landscapeItem.hasTitle or landscapeItem.hasDownloads
        if (landscapeItem.hasTitle) {
            title.text = landscapeItem.title
        } else {
            title.text = null
        }
        ViewUtils.setVisible(titleImage, landscapeItem.isTrial)
        val isSelected = landscapeItem.isSelected
        // The badge container shows whenever any badge applies.
        ViewUtils.setVisible(lockedContainer, landscapeItem.isLocked or landscapeItem.isTrial or isSelected)
        ViewUtils.setVisible(lockedIcon, landscapeItem.isLocked)
        ViewUtils.setVisible(selectedIcon, false)
        ViewUtils.setVisible(trialIcon, landscapeItem.isTrial)
        // A trial badge replaces the lock icon, so an item that is both locked and trial shows
        // only the trial icon.
        if (landscapeItem.isTrial) {
            ViewUtils.setVisible(lockedIcon, false)
        }
        ViewUtils.setVisible(downloadsContainer, landscapeItem.hasDownloads)
        // The download count takes the title's place in the bottom strip.
        ViewUtils.setVisible(title, !landscapeItem.hasDownloads)
        if (landscapeItem.hasDownloads) {
            downloadsCount.text = TextUtil.format(landscapeItem.downloadsCount)
        }
        ViewUtils.setVisible(nightContainer, landscapeItem.isNight)
        // Selection overrides the other badges, so a locked, selected item shows only the selected
        // icon.
        if (isSelected) {
            ViewUtils.setVisible(lockedContainer, true)
            ViewUtils.setVisible(lockedIcon, false)
            ViewUtils.setVisible(selectedIcon, true)
            ViewUtils.setVisible(trialIcon, false)
        }
    }

    override fun setActivated(activated: Boolean) {
        super.setActivated(activated)
        // Runs on every activation change, so the bottom strip hides again when the card is
        // deactivated.
        ViewUtils.setVisible(bottomContainer, hasBottomSection && activated)
    }

    /**
     * These getters call findViewById each time, and !! throws if the layout lacks the id.
     */
    private val title: TextView
        get() = titleContainer.findViewById(R.id.text)!!

    private val titleContainer: LinearLayout
        get() = bottomContainer.findViewById(R.id.title_container)!!

    private val titleImage: ImageView
        get() = titleContainer.findViewById(R.id.image)!!

    private val bottomContainer: ViewGroup
        get() = findViewById(R.id.bottom_container)!!

    private val downloadsContainer: ViewGroup
        get() = bottomContainer.findViewById(R.id.downloads_container)!!

    private val downloadsCount: TextView
        get() = downloadsContainer.findViewById(R.id.text)!!

    private val lockedContainer: ViewGroup
        get() = findViewById(R.id.locked_container)!!

    private val lockedIcon: View
        get() = lockedContainer.findViewById(R.id.iv_locked)!!

    private val selectedIcon: View
        get() = lockedContainer.findViewById(R.id.selected)!!

    private val trialIcon: View
        get() = lockedContainer.findViewById(R.id.trial)!!

    private val nightContainer: ViewGroup
        get() = findViewById(R.id.night_container)!!
}
