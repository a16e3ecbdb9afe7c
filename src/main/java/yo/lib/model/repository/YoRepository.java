/*
 * Hands out lazily created repositories: the showcase one through a static field, and the app-data
 * one through the single INSTANCE. Both read AppContext on their first request, so the app context
 * must be set by then.
 */
package yo.lib.model.repository;

import java.io.File;

import app.platform.AppContext;
import yo.lib.model.appdata.AppdataRepository;

/**
 * The app's stores of downloaded data.
 */
public class YoRepository {
    public static final YoRepository INSTANCE = new YoRepository();

    private AppdataRepository appdataRepository;
    private static ShowcaseRepository showcaseRepository;

    public static synchronized ShowcaseRepository getShowcaseRepository() {
        if (showcaseRepository == null) {
            showcaseRepository = new ShowcaseRepository(new File(AppContext.getContext().getFilesDir(), "showcase.json"));
        }
        return showcaseRepository;
    }

    public synchronized AppdataRepository getAppDataRepository() {
        if (appdataRepository == null) {
            appdataRepository = new AppdataRepository(AppContext.getContext());
        }
        return appdataRepository;
    }
}
