/*
 * Builds intents that open the main activity, optionally carrying a location, date and time as
 * string extras; isWeatherIntent recognizes the location form by its "locationId" extra.
 */
package app.main;

import android.content.Context;
import android.content.Intent;

import yo.activity.MainActivity;

public class LaunchIntents {
    public static Intent newMainIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }

    public static Intent newLocationIntent(Context context, String locationId, String date, String time) {
        Intent intent = newMainIntent(context);
        // The extras are put even when null, and hasExtra still reports true for a key stored with
        // a null value.
        intent.putExtra("locationId", locationId);
        intent.putExtra("date", date);
        intent.putExtra("time", time);
        return intent;
    }

    /**
     * True for an intent that opens a location's weather, as newLocationIntent makes.
     */
    public static boolean isWeatherIntent(Intent intent) {
        return intent.hasExtra("locationId");
    }
}
