/*
 * Builds the query URL for the location autocomplete service. The app's version name is read once
 * when the object is first used and is sent as the build parameter. Optional parameters are added
 * only when they have a value. paramsProvider must be assigned before the first
 * composeLocationSearchUrl call, or reading clientId throws UninitializedPropertyAccessException.
 */
package yo.lib.model.server

import android.content.pm.PackageManager
import android.text.TextUtils

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

import app.platform.AppContext
import core.Log

import text.TextUtil

object LocationServer {
    private var build: String? = null

    /**
     * If the package lookup fails, build stays null and the build parameter is left out of every
     * URL.
     */
    init {
        build = try {
            val context = AppContext.get()
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    lateinit var paramsProvider: ParamsProvider

    @JvmStatic
    fun composeLocationSearchUrl(serverUrl: String, query: String, lang: String?, maxResponseCount: Int, citem: String): String? {
        val term: String
        try {
            // Spaces become "+", so "new york" is sent as "new+york". An encoding failure is
            // logged and the method returns null instead of a URL.
            term = URLEncoder.encode(query, "utf-8")
        } catch (e: UnsupportedEncodingException) {
            Log.error(e)
            return null
        }

        // -1 marks "no minimum", which leaves min_term_length out of the URL. 1 is used only when
        // TextUtil allows the query as a single-character term.
        val minTermLength = if (TextUtil.allowsSingleCharTerm(query)) 1 else -1

        val url = StringBuilder()
        url.append(serverUrl)
        url.append("/cgi-bin/location_suggestion_search/index.pl/autocomplete?term=")
        url.append(term)
        url.append("&max_response_count=")
        url.append(maxResponseCount)

        if (minTermLength != -1) {
            url.append("&min_term_length=")
            url.append(minTermLength)
        }
        if (lang != null) {
            url.append("&lang=")
            url.append(lang)
        }
        if (!TextUtils.isEmpty(build)) {
            url.append("&build=")
            url.append(build)
        }
        if (!TextUtils.isEmpty(citem)) {
            url.append("&citem=")
            url.append(citem)
        }
        // These two parameters are always present and sit after citem and before cid.
        url.append("&output=json&format=2")
        val cid = paramsProvider.clientId
        if (!TextUtils.isEmpty(cid)) {
            url.append("&cid=")
            url.append(cid)
        }
        return url.toString()
    }

    interface ParamsProvider {
        val clientId: String
    }
}
