/*
 * Season ids, and the rule that picks one from a month and a hemisphere.
 */
package season

object Seasons {
    const val WINTER = "winter"
    const val SPRING = "spring"
    const val SUMMER = "summer"
    const val AUTUMN = "autumn"

    @JvmField
    val ALL = listOf(WINTER, SPRING, SUMMER, AUTUMN)

    /**
     * The season of a date: winter is December to February in the north and June to August in the
     * south, spring, summer and autumn follow, three months each. month is 1 to 12.
     */
    @JvmStatic
    fun forMonth(month: Int, southern: Boolean): String {
        // The south is shifted by six months: June gives 12, which is winter, and December gives
        // 6, which is summer; in the north 12 % 12 is 0, winter.
        val m = if (southern) (month + 5) % 12 + 1 else month
        return ALL[(m % 12) / 3]
    }
}
