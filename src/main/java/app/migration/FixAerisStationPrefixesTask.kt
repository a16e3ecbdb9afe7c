/*
 * Runs once, synchronously in doStart, over every known location. It normalizes the station id of
 * each location whose "current" provider is "aeris": a leading "pws:" is stripped, then "PWS_" is
 * added unless the id starts with "PWS_" or "MID_". A changed station marks its location's
 * persistence dirty. Every location with a station is applied, then the lookup is flushed, the
 * location manager saved and a Preferences flag set before done().
 */
package app.migration

import k9.AppContext
import n5.DebugLog
import location.LocationLookup
import core.Log
import app.prefs.Preferences
import rs.lib.mp.task.Task

class FixAerisStationPrefixesTask : Task() {
    override fun doStart() {
        DebugLog.log("FixAerisStationPrefixesTask.doStart()")
        val settings = AppContext.getInstance().locationManager
        val locations = LocationLookup.getAll()
        // Locations without a station are skipped entirely, including the apply call.
        for ((_, info) in locations) {
            val station = info.station
            if (station != null) {
                val currentProvider = info.getString("current")
                Log.i("station, id=" + station.id + ", location=" + info.name + ", provider=" + currentProvider)
                if ("aeris" == currentProvider) {
                    var id = station.id
                    var updated = false
                    if (id != null && id.startsWith("pws:")) {
                        Log.i("aeris \"pws:\" prefix stripped.")
                        // Example: "pws:ABC" becomes "ABC" here, and the check below then turns it
                        // into "PWS_ABC".
                        id = id.substring(4)
                        updated = true
                    }
                    // Aeris station ids are expected to start with "PWS_" or "MID_"
                    if (id != null) {
                        // ignoreCase is false, so the match is case-sensitive. index != 0 also
                        // counts a prefix found later in the id as missing: "XPWS_1" becomes
                        // "PWS_XPWS_1", while "MID_7" stays unchanged.
                        var index = id.indexOf("PWS_", 0, false)
                        if (index != 0) {
                            index = id.indexOf("MID_", 0, false)
                            if (index != 0) {
                                Log.i("aeris \"pws_\" prefix missing. Adding the prefix to StationInfo.id")
                                id = "PWS_$id"
                                updated = true
                            }
                        }
                    }
                    if (updated) {
                        Log.i("updating StationInfo.id with id=$id")
                        station.id = id
                        // Marking persistence dirty is what lets info.apply() below write the new
                        // id.
                        info.persistence.isDirty = true
                    }
                }
                // apply runs for every location that has a station, whether or not it is an aeris
                // location or was changed.
                info.apply()
            }
        }
        LocationLookup.flush()
        settings.save()
        // Records completion in Preferences before done() ends the task.
        Preferences.putBoolean("fix_aeris_station_prefixes_migrated_2", true)
        done()
    }
}
