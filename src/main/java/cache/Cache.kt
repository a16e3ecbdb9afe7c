/*
 * A plain in-memory map from keys to values; get returns null for a key never put, or one put
 * before clear().
 */
package cache

/**
 * Values kept in memory under their keys until cleared.
 */
class Cache<K, V> {
    private val map = HashMap<K, V>()

    fun get(key: K): V? = map[key]

    fun put(key: K, value: V) {
        map[key] = value
    }

    fun clear() {
        map.clear()
    }
}
