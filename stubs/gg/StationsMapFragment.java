// Stands in for the stations map, a map service that is not rebuilt here: it lists the stations it is given.
package gg;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * The stations are the names in the argument "stations".
 */
public class StationsMapFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ArrayList<String> stations = getArguments() == null ? null : getArguments().getStringArrayList("stations");
        ListView list = new ListView(requireContext());
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, stations != null ? stations : new ArrayList<>()));
        return list;
    }
}
