/*
 * Every lookup returns the text it is given. translate, localize and get are the same function,
 * and findLocalized always gives null. format() puts arguments into the pattern, and locale()
 * reads Locale.getDefault() on each call.
 */
package locale

import android.text.TextUtils
import android.view.View
import app.platform.AppContext
import events.EventSignal
import rs.lib.mp.event.Event
import java.util.Locale

/**
 * Texts are written in English in the code, and English is the only language the app carries, so a
 * text translates to itself.
 */
object Localizer {
    /**
     * Worked out once, from the default locale at the time the object is first used.
     */
    @JvmField
    var isRtl = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL

    /**
     * Right-to-left text needs the bidirectional layout.
     */
    @JvmField
    var useTextLayout = isRtl

    @JvmField
    val messages = Messages()

    /**
     * Told when the app's language changes.
     */
    @JvmField
    val onLocaleChange = EventSignal<Event>()

    @JvmStatic
    fun translate(text: String): String = text

    @JvmStatic
    fun localize(text: String): String = translate(text)

    @JvmStatic
    fun get(text: String): String = translate(text)

    /**
     * The translation, or null when the current language has none.
     */
    @JvmStatic
    fun findLocalized(text: String): String? = null

    /**
     * Translates the pattern, then puts each argument in place of {0}, {1}...
     */
    @JvmStatic
    fun format(pattern: String, vararg args: Any?): String {
        // Arguments replace {0}, {1}... in order, each by its toString(). So format("The {0}-day
        // trial is over.", 7) gives "The 7-day trial is over.", and a null argument puts "null".
        var s = translate(pattern)
        args.forEachIndexed { i, arg -> s = s.replace("{$i}", arg.toString()) }
        return s
    }

    @JvmStatic
    fun localizeFormat(pattern: String, vararg args: Any?): String = format(pattern, *args)

    /**
     * The app's label, as the package manager loads it from the application info.
     */
    @JvmStatic
    fun getAppName(): String = AppContext.getContext().applicationInfo.loadLabel(AppContext.getContext().packageManager).toString()

    @JvmStatic
    fun locale(): Locale = Locale.getDefault()

    @JvmStatic
    fun localeName(locale: Locale): String = locale.toLanguageTag()

    @JvmStatic
    fun languageOf(locale: Locale): String = locale.language

    @JvmStatic
    fun toLanguageCode(locale: Locale): String = locale.language

    @JvmStatic
    fun getLanguage(): String = locale().language

    /**
     * A language code without its region, such as "pt" for "pt-BR" or "pt_BR".
     */
    @JvmStatic
    fun resolveLanguage(language: String): String = language.split('-', '_')[0].lowercase(Locale.ROOT)

    /**
     * The texts of the trial screens, both built with format().
     */
    class Messages {
        fun trialOverMessage(days: Int): String = format("The {0}-day trial is over.", days)

        fun unlockedMessage(days: Int): String = format("You can use it for {0} days.", days)
    }
}
