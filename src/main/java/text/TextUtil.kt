/*
 * Stateless text helpers. isLineBreakChar decides by Unicode script, and allowsSingleCharTerm
 * reuses it, so a query qualifies as soon as any one of its characters is Han, Hiragana, Katakana
 * or Hangul.
 */
package text

import java.text.NumberFormat

/**
 * Small questions and formats about text.
 */
object TextUtil {
    @JvmStatic
    fun contains(items: Array<String>, item: String?): Boolean = items.contains(item)

    /**
     * Any whitespace or a hyphen counts as a break, so "well-known" splits into two words.
     */
    @JvmStatic
    fun isWordBreak(c: Char): Boolean = c.isWhitespace() || c == '-'

    /**
     * A line may break before any character of the scripts that put no spaces between words.
     */
    @JvmStatic
    fun isLineBreakChar(c: Char): Boolean {
        val script = Character.UnicodeScript.of(c.code)
        return script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA ||
            script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL
    }

    /**
     * A search term of one character says enough in scripts that write a word in one sign.
     */
    @JvmStatic
    fun allowsSingleCharTerm(query: String): Boolean = query.any { isLineBreakChar(it) }

    /**
     * Uses the default locale's grouping; for example 12345 becomes "12,345" in an English locale.
     */
    @JvmStatic
    fun format(count: Int): String = NumberFormat.getIntegerInstance().format(count)
}
