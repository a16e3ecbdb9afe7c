/*
 * One eagerly created instance links guides to whichever main fragment was set last. getActivity
 * and the dialog hooks reach through that fragment, so they fail until setFragment has run.
 * getContext comes from the thread manager and works earlier.
 */
package app.guide;

import android.app.Activity;
import android.content.Context;

import app.main.MainFragment;
import core.ThreadManager;
import yo.activity.MainActivity;

/**
 * The running app as the guides see it: its activity, its update service and its open dialogs.
 */
public class AppHost {
    private static final AppHost instance = new AppHost();
    private final UpdateManager updateManager = new UpdateManager();
    private MainFragment fragment;

    public static AppHost get() {
        return instance;
    }

    public Context getContext() {
        return ThreadManager.instance.getContext();
    }

    /**
     * The main fragment of the guide controller made last; the guide of one before it ends.
     */
    void setFragment(MainFragment fragment) {
        // Setting the same fragment again also cancels its own current guide.
        if (this.fragment != null) this.fragment.getGuideController().cancelCurrentGuide();
        this.fragment = fragment;
    }

    public MainActivity getActivity() {
        // requireActivity throws IllegalStateException while the fragment is not attached.
        return (MainActivity) fragment.requireActivity();
    }

    public UpdateManager getUpdateManager() {
        return updateManager;
    }

    /**
     * A dialog over the landscape pauses it until the dialog is dismissed.
     */
    public void onDialogShown() {
        fragment.getAppController().beforeNativeWindowOpen();
    }

    public void onDialogDismissed() {
        fragment.getAppController().afterNativeWindowClosed();
    }
}
