/*
 * Holds a set of shader macro names and gives them a string key that does not depend on their
 * order, so equal sets of defines always produce equal keys.
 */
package shader

/**
 * Macro names defined ahead of a shader's source.
 */
class ShaderDefines(val names: Set<String>) {
    /**
     * Sorting makes the key independent of order: of("B", "A") and of("A", "B") both give "A,B",
     * and a repeated name appears once because of() builds a set.
     */
    val key: String
        get() = names.sorted().joinToString(",")

    companion object {
        @JvmStatic
        fun of(vararg names: String): ShaderDefines = ShaderDefines(names.toSet())

        @JvmStatic
        fun empty(): ShaderDefines = ShaderDefines(emptySet())
    }
}
