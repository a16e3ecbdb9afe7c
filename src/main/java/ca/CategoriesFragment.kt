/*
 * Shows one category's landscapes in a vertical list. The category comes from the fragment's
 * arguments and goes to a CategoriesViewModel scoped to this fragment. Its items are bound through
 * the organizer's item adapter, and each tap is posted to the view model's onLandscapeSelected.
 */
package ca

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseFragment
import model.CategoryItem
import pa.CategoriesViewModel
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.app.R

/**
 * All landscapes of one category (the argument "categoryItem"), over the organizer's list.
 */
class CategoriesFragment : BaseFragment() {
    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.landscape_categories_fragment, container, false)
        // The "categoryItem" argument must be present; without it the !! throws while the view is
        // being created.
        val category = requireArguments().getParcelable<CategoryItem>("categoryItem")!!
        val viewModel = ViewModelProviders.of(this).get(CategoriesViewModel::class.java)
        viewModel.setCategory(category)
        val list = view.findViewById<RecyclerView>(R.id.list)!!
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = LandscapeOrganizerFragment.ItemAdapter(category.items) { viewModel.onLandscapeSelected.post(it) }
        return view
    }
}
