/*
 * Hosts a StationsMapFragment in the base fragment activity, which receives the map modules and
 * default map config. onCreateContent sets the stations-map layout and shows the action bar's up
 * button when an action bar exists; createFragment builds the fragment.
 */
package yo.weather.ui.mp.map;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import fg.MapConfig;
import fg.MapLayouts;

import gg.StationsMapFragment;

import app.base.BaseFragmentActivity;

import ld.MapModules;

public final class StationsMapActivity extends BaseFragmentActivity<StationsMapFragment> {

    public StationsMapActivity() {
        super(MapModules.create(), MapConfig.DEFAULT);
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        setContentView(MapLayouts.stationsMap);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected StationsMapFragment createFragment(Bundle savedInstanceState) {
        StationsMapFragment fragment = new StationsMapFragment();
        // The launching intent's extras become the fragment's arguments; getExtras returns null
        // when the intent carried none.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
