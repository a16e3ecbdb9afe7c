/*
 * Error for failed ad loads, with a localized message and code -1 by default.
 */
package yo.lib.mp.ad

import locale.Localizer
import rs.lib.mp.RsError

class AdLoadError(code: Int = -1) : RsError("error", Localizer.localize("Error"), code)
