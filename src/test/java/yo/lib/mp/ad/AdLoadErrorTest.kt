package yo.lib.mp.ad

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdLoadErrorTest {
    @Test
    fun carriesTheAdNetworksCode() {
        val error = AdLoadError(3)
        assertEquals(listOf<Any?>("error", "Error", 3), listOf(error.id, error.text, error.code))
    }
}
