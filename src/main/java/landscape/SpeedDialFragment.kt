/*
 * Wires the activity's speed-dial button to a LandscapeOrganizerViewModel scoped to the parent
 * fragment. Clicks, item selections and open/close changes go to the view model, which publishes a
 * SpeedDialState. The observer rebuilds the action items from that state and opens or closes the
 * dial. The fragment's own inflated layout is separate from the speed-dial views, which are looked
 * up in the host activity.
 */
package landscape

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.ViewModelProviders

import app.base.BaseFragment

import locale.Localizer

import model.LandscapeOrganizerViewModel
import model.SpeedDialState

import com.leinardi.android.speeddial.SpeedDialActionItem
import com.leinardi.android.speeddial.SpeedDialOverlayLayout
import com.leinardi.android.speeddial.SpeedDialView

import app.SpeedDialColors
import yo.app.R
import app.SpeedDialIcons

import compat.ColorCompat

class SpeedDialFragment : BaseFragment() {
    private lateinit var viewModel: LandscapeOrganizerViewModel
    private lateinit var speedDialView: SpeedDialView

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        onCreateView2(inflater, container, savedInstanceState)

    override fun onCreateView2(
        layoutInflater: LayoutInflater,
        viewGroup: ViewGroup?,
        bundle: Bundle?
    ): View {
        // The overlay and the dial live in the activity layout, not this fragment's; if either is
        // missing, the cast or the !! throws here.
        val activity = requireActivity()
        val overlay = activity.findViewById<View>(R.id.speedDialOverlay) as SpeedDialOverlayLayout
        // Scoping to the parent fragment shares the view model with anything else that requests it
        // from the parent fragment.
        this.viewModel = ViewModelProviders.of(requireParentFragment()).get(LandscapeOrganizerViewModel::class.java)
        val speedDialView = activity.findViewById<SpeedDialView>(R.id.speedDial)!!
        this.speedDialView = speedDialView
        speedDialView.setMainFabOpenedBackgroundColor(
            ColorCompat.getColor(
                requireContext(),
                SpeedDialColors.fabBackground
            )
        )
        this.speedDialView.setMainFabClosedBackgroundColor(
            ColorCompat.getColor(
                requireContext(),
                SpeedDialColors.fabBackground
            )
        )
        this.speedDialView.setOverlayLayout(overlay)
        // Ids 0, 1 and 2 match the ids given to the Photos, Camera and Browse builders in
        // updateSpeedDial; any other id does nothing.
        this.speedDialView.setOnActionSelectedListener { actionItem: SpeedDialActionItem ->
            when (actionItem.id) {
                0 -> viewModel.openPhotos()
                1 -> viewModel.openCamera()
                2 -> viewModel.openBrowse()
            }

            return@setOnActionSelectedListener false
        }

        // The main button does not toggle the view directly; the open state is left to the view
        // model.
        this.speedDialView.mainFab.setOnClickListener { view: View? -> viewModel.toggleSpeedDial() }
        this.speedDialView.setOnChangeListener(object : SpeedDialView.OnChangeListener {
            override fun onToggleChanged(isOpen: Boolean) {
                viewModel.onSpeedDialOpenChanged(isOpen)
            }

            override fun onMainActionSelected(): Boolean {
                return false
            }
        })
        this.viewModel.speedDialState().observe(
            this
        ) { speedDialState -> updateSpeedDial(speedDialState) }
        // Called after the observer is attached, so states the view model publishes on start reach
        // updateSpeedDial.
        this.viewModel.start()
        return layoutInflater.inflate(R.layout.speed_dial_fragment, viewGroup, false)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
    }

    override fun onResume() {
        super.onResume()
        // viewModel is set in onCreateView2, which the fragment lifecycle runs before onResume.
        this.viewModel.resume()
    }

    /**
     * Only a non-null state with rebuild set refreshes the items; a null state or rebuild false
     * falls through to close(), even when visible is true.
     */
    private fun updateSpeedDial(speedDialState: SpeedDialState?) {
        if (speedDialState != null) {
            // A null state skips this and the rebuild and reaches the final call.
            this.speedDialView.visibility = if (speedDialState.visible) View.VISIBLE else View.GONE
        }
        if (speedDialState != null && speedDialState.rebuild) {
            // Items are cleared and re-added in the order Browse, Photos, Camera, each only when
            // its show flag is set.
            this.speedDialView.clearActionItems()
            if (speedDialState.showBrowse) {
                val dial = SpeedDialActionItem.Builder(2, SpeedDialIcons.browseIcon)
                dial.setLabel(
                    Localizer.translate(
                        "Browse"
                    )
                )
                dial.setFabBackgroundColor(
                    ColorCompat.getColor(
                        requireActivity(),
                        SpeedDialColors.fabBackground
                    )
                )
                speedDialView.addActionItem(dial.create())
            }

            // Photos and Camera use this color, which is switched to a fixed value in a dark
            // theme; Browse always keeps fabBackground.
            var innerColor = ColorCompat.getColor(
                requireContext(),
                SpeedDialColors.fabBackground
            )
            // The theme is read once per rebuild from the LiveData's current value; this fragment
            // does not observe it, so a theme change alone does not rebuild the items.
            val themeState = this.viewModel.themeState().value
            if (themeState != null && themeState.dark) {
                innerColor = -16667815
            }
            if (speedDialState.showPhotos) {
                val dial = SpeedDialActionItem.Builder(0, SpeedDialIcons.photosIcon)
                dial.setLabel(
                    Localizer.translate(
                        "Photos"
                    )
                )
                dial.setFabBackgroundColor(innerColor)
                speedDialView.addActionItem(dial.create())
            }
            if (speedDialState.showCamera) {
                val dial = SpeedDialActionItem.Builder(1, SpeedDialIcons.cameraIcon)
                dial.setLabel(
                    Localizer.translate(
                        "Camera"
                    )

                )
                dial.setFabBackgroundColor(innerColor)
                speedDialView.addActionItem(dial.create())
            }
            // Dark theme with hideSpeedDial returns before the open(true) call.
            if (themeState != null && themeState.dark && themeState.hideSpeedDial) {
                return
            }
            this.speedDialView.open(true)
            return
        }
        this.speedDialView.close()
    }

    /**
     * The tag is set at construction, before any lifecycle callback.
     */
    init {
        setTag("SpeedDialFragment")
    }
}
