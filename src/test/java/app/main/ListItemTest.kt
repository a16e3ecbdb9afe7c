package app.main

import org.junit.Assert.assertEquals
import org.junit.Test

class ListItemTest {
    @Test
    fun aSeparatorIsStyleOneAtIndexZero() {
        val separator = ListItem.createSeparator()
        assertEquals(listOf(1, 0, 0, "separator"), listOf(separator.style, separator.viewType, separator.index, separator.title))
        assertEquals("item id=0", separator.toString())
    }
}
