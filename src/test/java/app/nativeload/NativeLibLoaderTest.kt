/*
 * Checks that NativeLibLoader.loadNativeLib() reports false when run under Robolectric on the JVM.
 */
package app.nativeload

import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeLibLoaderTest {
    @Test
    fun theNativeLibraryDoesNotLoadHere() {
        assertFalse(NativeLibLoader.loadNativeLib())
    }
}
