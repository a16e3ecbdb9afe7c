package offer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Intents that open the app's page in the store, where the full version is offered.
 */
object OfferIntents {
    /**
     * The store page of this app; source tells which offer led there.
     */
    @JvmStatic
    fun create(context: Context, source: Int): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName)).putExtra("source", source)

    @JvmStatic
    fun openStore(activity: Activity) {
        activity.startActivity(create(activity, 0))
    }

    @JvmStatic
    fun openPlayStore(context: Context, newTask: Boolean) {
        val intent = create(context, 0)
        if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
