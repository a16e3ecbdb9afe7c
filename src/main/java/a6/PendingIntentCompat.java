/*
 * Wraps PendingIntent's factory methods so every set of flags passes through immutable() first.
 */
package a6;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * PendingIntents marked immutable where the system asks for a mutability flag, unless the caller
 * asks for a mutable one.
 */
public class PendingIntentCompat {
    private PendingIntentCompat() {
    }

    /**
     * A caller that sets FLAG_MUTABLE gets its flags back unchanged. Otherwise FLAG_IMMUTABLE is
     * added from API 23, where it exists, so FLAG_UPDATE_CURRENT becomes FLAG_UPDATE_CURRENT |
     * FLAG_IMMUTABLE. Below 23 the flags pass as given.
     */
    private static int immutable(int flags) {
        if ((flags & PendingIntent.FLAG_MUTABLE) != 0) return flags;
        return Build.VERSION.SDK_INT >= 23 ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
    }

    public static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getActivity(context, requestCode, intent, immutable(flags));
    }

    public static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getBroadcast(context, requestCode, intent, immutable(flags));
    }
}
