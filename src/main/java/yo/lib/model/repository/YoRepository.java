package yo.lib.model.repository;

import app.platform.AppContext;
import yo.lib.model.appdata.AppdataRepository;

/**
 * The app's stores of downloaded data.
 */
public class YoRepository {
    public static final YoRepository INSTANCE = new YoRepository();

    private AppdataRepository appdataRepository;

    public synchronized AppdataRepository getAppDataRepository() {
        if (appdataRepository == null) {
            appdataRepository = new AppdataRepository(AppContext.getContext());
        }
        return appdataRepository;
    }
}
