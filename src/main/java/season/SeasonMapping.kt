/*
 * A climate maps each season it changes to the season shown instead; any season it leaves out is
 * shown as itself.
 */
package season

/**
 * Which season art a landscape of a climate shows for the season of the date.
 */
object SeasonMapping {
    @JvmField
    val table: Map<String, Map<String, String>> = mapOf(
        "tropical" to mapOf(Seasons.WINTER to Seasons.SUMMER, Seasons.SPRING to Seasons.SUMMER, Seasons.AUTUMN to Seasons.SUMMER),
        "subtropical" to mapOf(Seasons.WINTER to Seasons.AUTUMN),
        "polar" to mapOf(Seasons.SPRING to Seasons.WINTER, Seasons.AUTUMN to Seasons.WINTER, Seasons.SUMMER to Seasons.SPRING)
    )

    /**
     * The season for the climate, the season itself when the climate does not change it, null for
     * an unknown climate.
     */
    @JvmStatic
    fun resolve(table: Map<String, Map<String, String>>, climateId: String, seasonId: String): String? {
        val climate = table[climateId] ?: return null
        // For example, polar with summer gives spring, tropical with summer gives summer, and a
        // climate missing from the table gives null.
        return climate[seasonId] ?: seasonId
    }
}
