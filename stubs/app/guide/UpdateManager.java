// Stand-in for the store's in-app update service, which no store offers here: every request fails at once.
package app.guide;

import rs.lib.mp.RsError;

public class UpdateManager {
    public void requestUpdate(int mode, UpdateCallback callback) {
        callback.onResult(new RsError("update", "In-app updates are not available"));
    }

    public interface UpdateCallback {
        void onResult(RsError error);
    }
}
