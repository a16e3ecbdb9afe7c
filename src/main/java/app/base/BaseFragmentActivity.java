/*
 * Creation runs in a fixed order: the platform restores state, the subclass builds its content,
 * and the subclass's fragment is added only on a fresh start.
 */
package app.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import fg.MapConfig;
import ld.MapModules;
import yo.app.R;

/**
 * An activity that shows one fragment, the map of its modules and config: the subclass sets the
 * layout, which holds R.id.fragment_container, and makes the fragment.
 */
public abstract class BaseFragmentActivity<F extends Fragment> extends AppCompatActivity {
    protected final MapModules modules;
    protected final MapConfig config;

    /**
     * The system creates activities through a no-argument constructor, so each subclass needs one
     * that passes these values in.
     */
    protected BaseFragmentActivity(MapModules modules, MapConfig config) {
        this.modules = modules;
        this.config = config;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the transaction, because the container it adds to lives in the layout this
        // call sets.
        onCreateContent(savedInstanceState);
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            // createFragment is reached only here, so its argument is always null.
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, createFragment(savedInstanceState)).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up closes this activity rather than opening a parent.
        finish();
        return true;
    }

    protected abstract void onCreateContent(Bundle savedInstanceState);

    protected abstract F createFragment(Bundle savedInstanceState);
}
