package yo.lib.skyeraser.colorkill

import org.junit.Assert.assertThrows
import org.junit.Test

class ColorKillerTest {
    @Test
    fun theNativeHsvLibraryDoesNotLoadSoNoColorKillerIsMade() {
        assertThrows(UnsatisfiedLinkError::class.java) { ColorKiller(0) }
    }
}
