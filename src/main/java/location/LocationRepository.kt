/*
 * Entry pairs a location id with its JSON text, both fixed at construction.
 */
package location

/**
 * The locations the app keeps in its database, each as its id and its JSON text.
 */
class LocationRepository {
    class Entry(private val id: String, private val json: String) {
        fun id(): String = id

        fun json(): String = json
    }
}
