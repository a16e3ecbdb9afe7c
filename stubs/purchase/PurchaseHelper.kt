// Stand-in for the store's purchase handling: no store sells anything here.
package purchase

import dialogs.DialogBuilder
import yo.lib.mp.gl.landscape.model.LandscapeInfo

object PurchaseHelper {
    /**
     * No result is a purchase here, so no landscape is unlocked.
     */
    fun handleResult(info: LandscapeInfo, result: DialogBuilder.Result) = Unit
}
