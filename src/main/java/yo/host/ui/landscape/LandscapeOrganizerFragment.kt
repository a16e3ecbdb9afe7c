/*
 * Shows the view model's categories in one RecyclerView: a header with the location name, each
 * category title followed by its landscapes, and a footer for loading and errors. The fragment
 * observes the view model's LiveData. A new categories value rebuilds the adapter and scrolls to a
 * target, footerState drives the footer, and openRequest starts a picker. A picked photo goes to
 * EditorActivity, and a landscape id that comes back becomes the view model's selection.
 */
package yo.host.ui.landscape

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseFragment
import app.footer.ErrorViewHolder
import app.footer.FooterAdapter
import app.footer.HeaderAdapter
import app.footer.HeaderViewHolder
import l7.CategoryMoreEvent
import landscape.LandscapeOrganizerParams
import landscape.SpeedDialFragment
import locale.Localizer
import model.CategoryItem
import model.LandscapeItem
import model.LandscapeOrganizerViewModel
import ui.inflater
import yo.app.R
import yo.app.editor.EditorActivity

/**
 * The landscape organizer: the landscapes the app holds by category, the selected one marked.
 * Choosing one hands it back through the view model; the speed dial adds photo landscapes.
 */
class LandscapeOrganizerFragment : BaseFragment() {
    private lateinit var viewModel: LandscapeOrganizerViewModel
    private lateinit var list: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(LandscapeOrganizerViewModel::class.java)
        // Only a fresh view model gets the params; one kept across re-creation keeps its state
        // rather than re-reading the arguments.
        if (viewModel.params == null) viewModel.applyParams(LandscapeOrganizerParams.fromArgs(requireArguments()))
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.landscape_organizer_fragment, container, false)
        list = view.findViewById(R.id.list)!!
        list.layoutManager = LinearLayoutManager(requireContext())
        val footer = FooterAdapter()
        footer.retryListener = object : ErrorViewHolder.RetryListener {
            override fun onRetry() {
                viewModel.load()
            }
        }
        viewModel.footerState.observe(this) { footer.state = it }
        val header = HeaderAdapter(object : HeaderViewHolder.HeaderCallback {
            override fun onHeaderInflated(view: View) {
                view.findViewById<TextView>(R.id.text)!!.text = viewModel.params?.locationInfo?.name
            }
        })
        // Each new list replaces the whole adapter with the header at 0, then CategoryAdapter's
        // rows, then the footer, and scrolling runs against that order.
        viewModel.categories.observe(this) { categories ->
            list.adapter = ConcatAdapter(header, CategoryAdapter(categories), footer)
            scrollTo(viewModel.scrollTarget(), categories)
        }
        // Until categories arrive, the list holds the footer alone, so loading or an error shows
        // by itself.
        list.adapter = footer
        viewModel.openRequest.observe(this) { open(it) }
        if (savedInstanceState == null) {
            // Added only on a first creation; after re-creation the child fragment manager
            // restores the speed dial.
            childFragmentManager.beginTransaction().add(R.id.speed_dial_container, SpeedDialFragment()).commit()
        }
        return view
    }

    private fun scrollTo(landscapeId: String?, categories: List<CategoryItem>) {
        // The header is position 0 and the first title is 1, so each step of the loop lands on its
        // category's first item.
        var position = 1
        for (category in categories) {
            position++
            val index = category.items.indexOfFirst { it.landscapeId == landscapeId }
            if (index != -1) {
                // Example: with categories of 3 and 4 items, the second item of the second
                // category is 6 + 1 = 7, because its title sits at 5 after items 2 to 4.
                val target = position + index
                // With scrollToMiddle, the row lands a third of the list's height below the top.
                if (viewModel.params?.scrollToMiddle == true) {
                    (list.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(target, list.height / 3)
                } else {
                    list.scrollToPosition(target)
                }
                // The first match ends the search; with no match the list stays put.
                return
            }
            position += category.items.size
        }
    }

    /**
     * Hands back the landscape selected in the organizer, when it is not the one it opened with.
     */
    fun hasResult(): Boolean = viewModel.commitSelection()

    private fun open(request: Int?) {
        val intent = when (request) {
            LandscapeOrganizerViewModel.PHOTOS -> Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            LandscapeOrganizerViewModel.CAMERA -> Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            else -> return
        }
        // Cleared before starting, so LiveData re-delivering its last value after re-creation
        // opens no second picker; the null it then delivers returns early.
        viewModel.openRequest.value = null
        try {
            // The request value doubles as the request code, but onActivityResult tells results
            // apart by their data.
            startActivityForResult(intent, request)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(requireContext(), Localizer.translate("No app to open"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A photo goes to the photo editor; the landscape the editor makes is chosen.
     */
    @Deprecated("The pickers' results")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK || data == null) return
        val landscapeId = data.getStringExtra("selectedLandscapeId")
        // A result carrying selectedLandscapeId, as EditorActivity sends, becomes the selection.
        if (landscapeId != null) {
            viewModel.selectLandscapeId(landscapeId)
            return
        }
        val photo = data.data ?: return
        // Any other result is a picked photo. The editor opened on it reports back here with its
        // landscape id.
        startActivityForResult(Intent(requireContext(), EditorActivity::class.java).setData(photo), EDITOR)
    }

    /**
     * An inner class, so its clicks reach the fragment's view model.
     */
    private inner class CategoryAdapter(private val categories: List<CategoryItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Each title is followed by its items: A with a1, a2 and B with b1 give A, a1, a2, B, b1.
         */
        private val rows = categories.flatMap { listOf<Any>(it) + it.items }

        override fun getItemCount(): Int = rows.size

        override fun getItemViewType(position: Int): Int = if (rows[position] is CategoryItem) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val layout = if (viewType == 0) R.layout.landscape_organizer_category else R.layout.landscape_organizer_item
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
            return object : RecyclerView.ViewHolder(parent.inflater.inflate(layout, parent, false)) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val row = rows[position]
            if (row is CategoryItem) {
                holder.itemView.findViewById<TextView>(R.id.text)!!.text = row.title
                val more = holder.itemView.findViewById<View>(R.id.more)!!
                more.setOnClickListener {
                    val args = Bundle()
                    args.putParcelable("categoryItem", row)
                    viewModel.selectionChanges.dispatch(CategoryMoreEvent(args))
                }
            } else {
                bindItem(holder.itemView, row as LandscapeItem) { viewModel.selectLandscape(it) }
            }
        }
    }

    /**
     * Landscapes as rows: a click chooses one.
     */
    class ItemAdapter(private val items: List<LandscapeItem>, private val onClick: (LandscapeItem) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(parent.inflater.inflate(R.layout.landscape_organizer_item, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Shares bindItem with CategoryAdapter, so its rows look and act the same.
            bindItem(holder.itemView, items[position], onClick)
        }
    }

    companion object {
        const val EDITOR = 2

        fun bindItem(view: View, item: LandscapeItem, onClick: (LandscapeItem) -> Unit) {
            view.findViewById<TextView>(R.id.text)!!.text = item.title
            // GONE rather than INVISIBLE frees the mark's space on unselected rows.
            view.findViewById<View>(R.id.selected)!!.visibility = if (item.isSelected) View.VISIBLE else View.GONE
            // Set on every bind, so a recycled view calls back with its current item.
            view.setOnClickListener { onClick(item) }
        }
    }
}
