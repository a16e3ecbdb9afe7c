/*
 * Exposes the stations map layout resource id as a constant.
 */
package fg;

import yo.app.R;

public final class MapLayouts {
    public static final int stationsMap = R.layout.stations_map;
}
