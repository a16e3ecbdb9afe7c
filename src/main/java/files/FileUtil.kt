package files

object FileUtil {
    /**
     * The name up to its last dot: "trees_3.bin" gives "trees_3"; a name without a dot is kept.
     */
    @JvmStatic
    fun getNameWithoutExtension(name: String): String {
        // lastIndexOf cuts only the last extension: "a.b.bin" gives "a.b", and ".bin" gives an
        // empty string.
        val i = name.lastIndexOf('.')
        return if (i == -1) name else name.substring(0, i)
    }
}
