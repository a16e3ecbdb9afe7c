/*
 * A started service that drains the app's update queue on every start command. It refuses binding,
 * and START_STICKY asks the system to recreate it after it is killed.
 */
package yo.widget;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import k9.AppContext;

import n5.DebugLog;

public class WidgetUpdateService extends Service {

    @Override
    public void onDestroy() {
        DebugLog.info("WidgetUpdateService.onDestroy()");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.info("WidgetUpdateService.onStartCommand(), startId=" + startId);
        AppContext.getInstance().getUpdateQueue().processQueue();
        return START_STICKY;
    }
}
