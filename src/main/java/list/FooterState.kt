/*
 * The states of a list footer; fromOrdinal(2) gives ERROR and throws for an ordinal out of range.
 */
package list

enum class FooterState {
    DEFAULT, PROGRESS, ERROR;

    companion object {
        fun fromOrdinal(ordinal: Int): FooterState = values()[ordinal]
    }
}
